/*
 * Builds the step for bezierCurveTo on the shared path.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

/**
 * bezierCurveTo(cp1x, cp1y, cp2x, cp2y, x, y).
 */
internal class BezierCurveToAction(
    private val provider: Canvas2DContextPathFactoryMap
) : (String, JSONArray) -> DrawStep {

    /**
     * The six arguments are read once, at parse time, in the order shown; a missing or non-numeric
     * one becomes NaN through optDouble.
     */
    override fun invoke(method: String, data: JSONArray): DrawStep =
        provider.context.thePath(transform = { FloatArray(6) { data.optDouble(it).toFloat() } }, onDraw = { _, _, path, p ->
            path.cubicTo(p[0], p[1], p[2], p[3], p[4], p[5])
        })
}
