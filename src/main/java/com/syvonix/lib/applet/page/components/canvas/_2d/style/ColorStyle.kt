/*
 * Packs a four-element color array into one ARGB int at construction and applies it as a solid
 * color for both fill and stroke; recycle has nothing to release.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import android.graphics.Color
import com.syvonix.lib.applet.modules.ext.ExtArgParser
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import org.json.JSONArray

class ColorStyle(canvasContext: Canvas2DContext, type: String, colorJA: JSONArray) : Style(canvasContext, type) {
    /**
     * The array order is red, green, blue, alpha, while Color.argb takes alpha first, so [255, 0,
     * 0, 128] becomes a half-transparent red.
     */
    val color = Color.argb(
        ExtArgParser.getInt(colorJA, 3),
        ExtArgParser.getInt(colorJA, 0),
        ExtArgParser.getInt(colorJA, 1),
        ExtArgParser.getInt(colorJA, 2)
    )

    override fun setFillStyle(context: Context, paint: MyPaint) {
        paint.setFillStyle(color)
    }

    override fun setStrokeStyle(context: Context, paint: MyPaint) {
        paint.setStrokeStyle(color)
    }

    override fun recycle() {

    }
}
