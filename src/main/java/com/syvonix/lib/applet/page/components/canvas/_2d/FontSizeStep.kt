/*
 * Turns a font-size call into a draw step: the builder converts the first argument to a float, and
 * the onDraw callback assigns that value to the paint's text size.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class FontSizeStep(val outer: PaintFactoryMapProvider) :
    Function2<String, JSONArray, DrawStep> by { method, data ->
        Canvas2DContext.CreateExtraAction.builder {
            // The number is not checked, so a missing or non-numeric argument gives a NaN text
            // size.
            data.optDouble(0).toFloat()
        }.onDraw { canvas, paint, value ->
            paint.textSize = value
        }.createStep(outer.context)
    }
