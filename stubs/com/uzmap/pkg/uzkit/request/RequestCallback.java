// Stand-in for the hybrid-app engine (host program, not served): told when a request ends.
package com.uzmap.pkg.uzkit.request;

public interface RequestCallback {
    void onFinish(HttpResult result);
}
