/*
 * Builds position, size and colour values from a module call's parameters: each field starts at a
 * default and is replaced only when its key is present. Centre X defaults to half the screen
 * width, centre Y to 100 dp and radius to 60 dp. Numeric keys are given in dp and stored in pixels
 * through UZUtility.dipToPix, while the strings and the boolean are copied as given.
 */
package com.dorrobex.flyvoice.voiceToText;

import android.content.Context;
import android.view.WindowManager;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

public class EffectViewSetting {

    public int centerX;
    public int centerY = UZUtility.dipToPix(100);
    public int radius = UZUtility.dipToPix(60);
    public int transparentR;
    public String bg = "#FF0000";
    public String fixedOn;
    public boolean fixed;

    public EffectViewSetting(UZModuleContext moduleContext, Context context) {
        // The centre X default needs the Context, so it is set here rather than in a field
        // initializer, then possibly overwritten below.
        centerX = getScreenWidth(context) / 2;

        // A null or absent key keeps the default; for example a centerX of 50 is stored as
        // dipToPix(50) pixels.
        if (!moduleContext.isNull("centerX")) {
            centerX = UZUtility.dipToPix(moduleContext.optInt("centerX"));
        }
        if (!moduleContext.isNull("centerY")) {
            centerY = UZUtility.dipToPix(moduleContext.optInt("centerY"));
        }
        if (!moduleContext.isNull("radius")) {
            radius = UZUtility.dipToPix(moduleContext.optInt("radius"));
        }
        if (!moduleContext.isNull("transparentR")) {
            // transparentR has no default and stays 0 when its key is absent.
            transparentR = UZUtility.dipToPix(moduleContext.optInt("transparentR"));
        }
        if (!moduleContext.isNull("bg")) {
            bg = moduleContext.optString("bg");
        }
        if (!moduleContext.isNull("fixedOn")) {
            fixedOn = moduleContext.optString("fixedOn");
        }
        if (!moduleContext.isNull("fixed")) {
            fixed = moduleContext.optBoolean("fixed");
        }
    }

    public int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Returns the display width in pixels, the same unit as the converted dp values.
        return wm.getDefaultDisplay().getWidth();
    }
}
