/*
 * Defines the common fill and stroke style contract. It turns a JSON style array into the matching
 * subclass by its first element: normal for a solid color, pattern for an image, and linear or
 * radial for gradients.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import org.json.JSONArray

abstract class Style(
    val canvasContext: Canvas2DContext,
    val type: String
) {
    abstract fun setFillStyle(context: Context, paint: MyPaint)

    abstract fun setStrokeStyle(context: Context, paint: MyPaint)

    /**
     * Lets a subclass release what it holds; only PatternStyle has bitmaps to drop.
     */
    abstract fun recycle()

    companion object {
        // Expected shapes are ["normal", rgba], ["pattern", path, mode] and ["linear" or "radial",
        // positions, stops]; any other type throws IllegalArgumentException.
        fun create(canvasContext: Canvas2DContext, style: JSONArray): Style {
            val type = style.getString(0)
            return when (type) {
                "normal" -> ColorStyle(
                    canvasContext,
                    type,
                    style.getJSONArray(1)
                )
                "pattern" -> PatternStyle(
                    canvasContext,
                    type,
                    style.getString(1),
                    style.getString(2)
                )
                "linear", "radial" -> GradientStyle(
                    canvasContext,
                    type,
                    style.optJSONArray(1),
                    style.optJSONArray(2)
                )
                else -> throw IllegalArgumentException(
                    "Create Style($type) error, unknown type($type)."
                )
            }
        }
    }
}
