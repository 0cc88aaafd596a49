/*
 * Reads encoding options from a module call's parameters once, at construction. Colors default to
 * white background and black bitmap, the margin defaults to 1, and the size is 200 by 200 unless a
 * size object overrides it.
 */
package com.dorrobex.hwscanner.parames

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext

import org.json.JSONObject

class EncodeParam(uzModuleContext: UZModuleContext) {
    val formatType: String?
    val content: String?
    var w = 200
    var h = 200
    val size: JSONObject?
    val backgroundColor : String?
    val bitmapColor : String?
    val margin: Int
    init {
        formatType = uzModuleContext.optString("formatType")
        content = uzModuleContext.optString("content")
        backgroundColor = uzModuleContext.optString("backgroundColor", "#FFFFFF")
        bitmapColor = uzModuleContext.optString("bitmapColor", "#000000")
        margin = uzModuleContext.optInt("margin", 1)

        size = uzModuleContext.optJSONObject("size")
        // Each of w and h is replaced only if present, so {"w":300} gives 300 by 200.
        if (size != null) {
            w = size.optInt("w", w)
            h = size.optInt("h", h)
        }
    }

}
