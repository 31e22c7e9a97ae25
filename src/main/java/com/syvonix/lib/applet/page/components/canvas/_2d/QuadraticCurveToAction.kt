/*
 * Adds a quadratic curve to the context's current path. The transform reads four floats from the
 * arguments, and the draw callback passes them to quadTo.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

/**
 * quadraticCurveTo(cpx, cpy, x, y).
 */
internal class QuadraticCurveToAction(
    private val provider: Canvas2DContextPathFactoryMap
) : (String, JSONArray) -> DrawStep {

    /**
     * Arguments that are missing or non-numeric read as NaN through optDouble.
     */
    override fun invoke(method: String, data: JSONArray): DrawStep =
        provider.context.thePath(transform = { FloatArray(4) { data.optDouble(it).toFloat() } }, onDraw = { _, _, path, p ->
            path.quadTo(p[0], p[1], p[2], p[3])
        })
}
