/*
 * Writes debug messages to the Android log under this module's fixed tag.
 */
package com.dorrobex.mtlfile.Utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "mtlfile";

    public static void logd(String msg) {
        Log.d(TAG, msg);
    }
}
