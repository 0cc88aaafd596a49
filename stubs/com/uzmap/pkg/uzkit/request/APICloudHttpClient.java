// Stand-in for the hybrid-app engine (host program, not served): the engine's HTTP client. Each
// request runs on a worker thread, and its callbacks are called there when it ends.
package com.uzmap.pkg.uzkit.request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class APICloudHttpClient {
    private static APICloudHttpClient instance;

    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "http");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized APICloudHttpClient instance() {
        if (instance == null) {
            instance = new APICloudHttpClient();
        }
        return instance;
    }

    public void request(Request request) {
        workers.execute(request::run);
    }
}
