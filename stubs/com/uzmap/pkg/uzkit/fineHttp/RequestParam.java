// Stand-in for the hybrid-app engine (host program, not served): what an HTTP request asks for.
// Method 5 is a download (the body saved under the default save path); the default, 0, is a GET.
package com.uzmap.pkg.uzkit.fineHttp;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParam {
    public static final int DOWNLOAD = 5;

    private String url;
    private final Map<String, String> heads = new LinkedHashMap<>();
    private int method;
    private String defaultSavePath;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setRqHeads(String name, String value) {
        heads.put(name, value);
    }

    public Map<String, String> getRqHeads() {
        return heads;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public int getMethod() {
        return method;
    }

    public void setDefaultSavePath(String path) {
        defaultSavePath = path;
    }

    public String getDefaultSavePath() {
        return defaultSavePath;
    }
}
