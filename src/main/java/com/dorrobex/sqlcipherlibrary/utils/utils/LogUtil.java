/*
 * Writes debug messages to the Android log under this module's fixed tag.
 */
package com.dorrobex.sqlcipherlibrary.utils.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "sqlcipher";

    public static void logd(String msg) {
        Log.d(TAG, msg);
    }
}
