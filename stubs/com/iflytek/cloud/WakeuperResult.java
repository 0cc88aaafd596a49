// Stand-in for the cloud speech SDK (com.iflytek.cloud, not served): a wake-up, as JSON.
package com.iflytek.cloud;

public class WakeuperResult {
    private final String result;

    WakeuperResult(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }
}
