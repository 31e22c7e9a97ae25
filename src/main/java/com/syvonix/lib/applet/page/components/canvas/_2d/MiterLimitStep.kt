/*
 * Turns a miter-limit call into a draw step that sets the paint's stroke miter from the first
 * argument, read as a float.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class MiterLimitStep(
    private val paintFactory: PaintFactoryMapProvider
) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction
            .builder {
                // A missing or non-numeric argument gives NaN here.
                data.optDouble(0).toFloat()
            }
            .onDraw { canvas, paint, target ->
                paint.strokeMiter = target
            }
            .createStep(paintFactory.context)
    }
}
