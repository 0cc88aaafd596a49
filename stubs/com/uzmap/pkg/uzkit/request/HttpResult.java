// Stand-in for the hybrid-app engine (host program, not served): how a request ended.
package com.uzmap.pkg.uzkit.request;

public class HttpResult {
    /** The HTTP status, or 0 where no answer came. */
    public final int statusCode;
    /** The body as text (null for a download, which saves it, and for a failure). */
    public final String data;

    HttpResult(int statusCode, String data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public boolean success() {
        return statusCode >= 200 && statusCode < 300;
    }
}
