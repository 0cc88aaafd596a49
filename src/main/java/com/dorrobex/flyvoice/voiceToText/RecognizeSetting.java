/*
 * Holds recognition parameters read from a module call: each integer keeps its default (3000,
 * 3000, 16000, 1) unless its key is present.
 */
package com.dorrobex.flyvoice.voiceToText;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class RecognizeSetting {

    public int vadbos = 3000;
    public int vadeos = 3000;
    public int rate = 16000;
    public int asrptt = 1;
    public String audioPath;

    public RecognizeSetting(UZModuleContext moduleContext) {
        if (!moduleContext.isNull("vadbos")) {
            vadbos = moduleContext.optInt("vadbos");
        }
        if (!moduleContext.isNull("vadeos")) {
            vadeos = moduleContext.optInt("vadeos");
        }
        if (!moduleContext.isNull("rate")) {
            rate = moduleContext.optInt("rate");
        }
        if (!moduleContext.isNull("asrptt")) {
            asrptt = moduleContext.optInt("asrptt");
        }

        // audioPath is read with no null check, so an absent key yields whatever optString returns
        // for it.
        audioPath = moduleContext.optString("audioPath");
    }

    /**
     * Leaves every default in place and audioPath null.
     */
    public RecognizeSetting() {}
}
