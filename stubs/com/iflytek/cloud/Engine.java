// Stand-in for the cloud speech SDK (com.iflytek.cloud, not served): what the recognizer,
// synthesizer and wakeuper share: their parameters, and callbacks handed to the main thread.
package com.iflytek.cloud;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

abstract class Engine {
    final Map<String, String> params = new HashMap<>();

    /** A null value removes the key; ("params", null) clears them all. */
    public boolean setParameter(String key, String value) {
        if (value != null) {
            params.put(key, value);
        } else if ("params".equals(key)) {
            params.clear();
        } else {
            params.remove(key);
        }
        return true;
    }

    static int number(Map<String, String> params, String key, int otherwise) {
        String value = params.get(key);
        return value == null ? otherwise : Integer.parseInt(value.trim());
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
