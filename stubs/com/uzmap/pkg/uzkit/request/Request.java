// Stand-in for the hybrid-app engine (host program, not served): one HTTP request, sent with
// HttpURLConnection, its body read as text.
package com.uzmap.pkg.uzkit.request;

import com.uzmap.pkg.uzkit.fineHttp.RequestParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Request {
    protected final RequestParam param;
    private final List<RequestCallback> callbacks = new CopyOnWriteArrayList<>();

    Request(RequestParam param) {
        this.param = param;
    }

    public void addCallback(RequestCallback callback) {
        callbacks.add(callback);
    }

    void run() {
        HttpResult result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(param.getUrl()).openConnection();
            for (Map.Entry<String, String> head : param.getRqHeads().entrySet()) {
                connection.setRequestProperty(head.getKey(), head.getValue());
            }
            try {
                int status = connection.getResponseCode();
                result = new HttpResult(status, status / 100 == 2 ? read(connection.getInputStream()) : null);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            result = new HttpResult(0, null);
        }
        for (RequestCallback callback : callbacks) {
            callback.onFinish(result);
        }
    }

    /** The body: text here; a download saves it instead. */
    String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
