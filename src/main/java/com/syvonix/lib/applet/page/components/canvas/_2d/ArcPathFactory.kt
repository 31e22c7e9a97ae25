/*
 * Turns one arc call into a draw step that adds an arc to the current path. The transform lambda
 * reads the JSON arguments and converts the angles from radians to degrees. It also folds the
 * sweep into a single signed turn, positive for clockwise and negative for anticlockwise. The
 * onDraw lambda then hands that sweep to Path.arcTo.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray
import kotlin.math.abs

internal class ArcPathFactory(
    private val provider: Canvas2DContextPathFactoryMap
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return provider.context.thePath(
            transform = {
                val x = data.optDouble(0).toFloat()
                val y = data.optDouble(1).toFloat()
                val radius = data.optDouble(2).toFloat()

                val startAngle = data.optDouble(3)
                val endAngle = data.optDouble(4) % 360.0
                val anticlockwise = data.optBoolean(5)

                val startDegrees = Math.toDegrees(startAngle % 360.0).toFloat()
                val endDegrees = Math.toDegrees(endAngle).toFloat()
                var sweepDegrees = endDegrees - startDegrees

                if (sweepDegrees != 0f) {
                    // The remainder is taken into 0..360, so a clockwise sweep is positive.
                    val v = (sweepDegrees % 360f + 360f) % 360f
                    // A whole turn keeps its full size. With start 0 and end 2π, the sweep is 360
                    // and v is 0, so the arc is 360, or -360 when anticlockwise.
                    sweepDegrees = if (v == 0f) {
                        // 整圈时保持 ±360
                        if (anticlockwise) -360f else 360f
                    } else {
                        // Going anticlockwise takes the complement. With start 0 and end π/2, v is
                        // 90, so the arc is 90 clockwise or -270 anticlockwise.
                        if (anticlockwise) v - 360f else v
                    }
                }
                Canvas2DContext.Arc(x, y, radius, startDegrees, sweepDegrees)
            },
            onDraw = { _, _, path, arc ->
                if (abs(arc.sweepDegrees) % 360 == 0f) {
                    // 360*n Path.arcTo会不渲染，所以这里分成两段半圈
                    val v = arc.sweepDegrees / 2
                    // Two halves of the same sign chain into one circle: a sweep of -360 becomes
                    // two arcs of -180, the second starting where the first ends.
                    path.arcTo(arc.rect, arc.startDegrees, v, false)
                    path.arcTo(arc.rect, arc.startDegrees + v, v, false)
                } else {
                    // With forceMoveTo false, Path.arcTo draws a line from the path's last point
                    // to the start of the arc.
                    path.arcTo(arc.rect, arc.startDegrees, arc.sweepDegrees, false)
                }
            }
        )
    }

}
