/*
 * Turns a text-baseline call into a draw step that stores the first argument string on the paint's
 * textBaseline when drawn.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class TextBaselineStep(
    private val paintFactory: PaintFactoryMapProvider
) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction
            .builder {
                // Unlike align and join, no list check is made on this string.
                data.optString(0)
            }
            .onDraw { canvas, paint, target ->
                paint.textBaseline = target
            }
            .createStep(paintFactory.context)
    }
}
