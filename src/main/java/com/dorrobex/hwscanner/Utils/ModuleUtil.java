package com.dorrobex.hwscanner.Utils;

import android.graphics.Bitmap;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Answers a script call (success: status true and the given values; error: status false and the
 * message) and saves pictures.
 */
public class ModuleUtil {

    /**
     * Values are put after status, so a "status" key in values replaces true, and a null value
     * leaves its key out. A JSONException is only printed, and the callback still goes out with
     * what was put.
     */
    public static void succes(UZModuleContext moduleContext, Map<String, Object> values, boolean keep) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            if (values != null) {
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    ret.put(value.getKey(), value.getValue());
                }
            }
        } catch (JSONException e) {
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
        // An error is always sent with keep false; a null msg leaves err empty.
        moduleContext.error(ret, err, false);
    }

    /**
     * Saves the bitmap as a PNG in the app's external cache; returns its path, or null when it
     * cannot be written.
     */
    public static String saveBitmap(Bitmap bitmap) {
        // Named by the current millisecond, so two saves in the same millisecond write the same
        // file.
        File file = new File(UZUtility.getExternalCacheDir() + "hwscanner/" + System.currentTimeMillis() + ".png");
        // A folder that cannot be made shows up as an IOException below, giving null.
        file.getParentFile().mkdirs();
        // The stream is closed before the path is returned; a failing close also gives null.
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
