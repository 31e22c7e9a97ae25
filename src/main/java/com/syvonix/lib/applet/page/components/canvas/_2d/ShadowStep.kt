/*
 * Builds a draw step that reads a shadow's offset, blur radius and color from the call arguments
 * and sets them as the paint's shadow layer when drawn.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Color
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class ShadowStep(
    private val paintFactory: PaintFactoryMapProvider
) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction
            .builder {
                val dx = data.optDouble(0).toFloat()
                val dy = data.optDouble(1).toFloat()
                val radius = data.optDouble(2).toFloat()
                // Index 3 must be an array [r, g, b, a]: getJSONArray throws if it is absent,
                // while a missing channel reads as 0. Example: [2, 3, 4, [0, 0, 0, 128]] gives
                // blur 4, offset (2, 3) and about half-transparent black.
                val c = data.getJSONArray(3)
                val r = c.optInt(0)
                val g = c.optInt(1)
                val b = c.optInt(2)
                val shadowColor = Color.argb(c.optInt(3), r, g, b)
                Canvas2DContext.ShadowLayer(radius, dx, dy, shadowColor)
            }
            .onDraw { canvas, paint, target ->
                with(target) {
                    paint.setShadowLayer(radius, dx, dy, shadowColor)
                }
            }
            .createStep(paintFactory.context)
    }
}
