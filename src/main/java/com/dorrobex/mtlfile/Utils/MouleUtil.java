/*
 * Builds the success reply for a script call and hands it to the module context.
 */
package com.dorrobex.mtlfile.Utils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Answers a script call: success carries status true and the given values.
 */
public class MouleUtil {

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
}
