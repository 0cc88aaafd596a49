// Stand-in for the cloud speech SDK (com.iflytek.cloud, not served): one recognition result, in the
// shape that result_type asks for.
package com.iflytek.cloud;

import java.io.Serializable;

public class RecognizerResult implements Serializable {
    private final String result;

    public RecognizerResult(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }
}
