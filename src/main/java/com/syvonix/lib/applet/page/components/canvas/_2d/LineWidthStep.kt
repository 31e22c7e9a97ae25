/*
 * Records a lineWidth call as a draw step that sets the paint's stroke width from the first
 * argument. The stroke paints that MyPaint later copies from itself carry this width.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class LineWidthStep(val outer: PaintFactoryMapProvider) :
    Function2<String, JSONArray, DrawStep> by { method, data ->
        Canvas2DContext.CreateExtraAction.builder {
            // A missing or non-numeric first argument gives NaN, which is passed to strokeWidth
            // unchanged.
            data.optDouble(0).toFloat()
        }.onDraw { canvas, paint, value ->
            paint.strokeWidth = value
        }.createStep(outer.context)
    }
