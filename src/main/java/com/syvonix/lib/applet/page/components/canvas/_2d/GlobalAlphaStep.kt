/*
 * Builds a draw step that multiplies the first JSON argument by 255 and assigns the truncated
 * integer to paint.globalAlpha, so 0.5 gives 127.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class GlobalAlphaStep(val outer: PaintFactoryMapProvider) :
    Function2<String, JSONArray, DrawStep> by { method, data ->
        Canvas2DContext.CreateExtraAction.builder {
            (data.optDouble(0) * 255).toInt()
        }.onDraw { canvas, paint, alpha ->
            paint.globalAlpha = alpha
        }.createStep(outer.context)
    }
