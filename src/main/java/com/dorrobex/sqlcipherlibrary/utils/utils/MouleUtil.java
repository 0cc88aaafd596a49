/*
 * Builds the JSON replies for script calls. succes sends a status-true object with any given
 * values. error sends status false together with a separate object that holds the message, and
 * always passes false for keep.
 */
package com.dorrobex.sqlcipherlibrary.utils.utils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Answers a script call: success carries status true and the given values, error carries
 * status false and the message.
 */
public class MouleUtil {

    public static void succes(UZModuleContext moduleContext) {
        // Shortcut for a bare success that has no values and keep false.
        succes(moduleContext, null, false);
    }

    public static void succes(UZModuleContext moduleContext, Map<String, Object> values, boolean keep) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            if (values != null) {
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    // Values are put after status, so a "status" key in the map replaces the true
                    // value.
                    ret.put(value.getKey(), value.getValue());
                }
            }
        } catch (JSONException e) {
            // A JSONException skips the values not yet put, but the reply is still sent.
            e.printStackTrace();
        }
        moduleContext.success(ret, keep);
    }

    public static void error(UZModuleContext moduleContext, String msg) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", false);
            err.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.error(ret, err, false);
    }
}
