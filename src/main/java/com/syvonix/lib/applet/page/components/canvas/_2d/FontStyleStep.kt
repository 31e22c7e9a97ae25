/*
 * Records a font-style call as a draw step that assigns the raw first argument to the paint's
 * fontStyle. That setter rebuilds the typeface, so "italic" or "oblique" turns italics on and any
 * other word turns them off.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class FontStyleStep(val outer: PaintFactoryMapProvider) :
    Function2<String, JSONArray, DrawStep> by { method, data ->
        Canvas2DContext.CreateExtraAction.builder {
            // A missing argument yields an empty string, which is still assigned to fontStyle.
            data.optString(0)
        }.onDraw { canvas, paint, t ->
            paint.fontStyle = t
        }.createStep(outer.context)
    }
