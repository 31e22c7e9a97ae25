/*
 * Turns a line-join call into a draw step: the first argument string is read when the step is
 * built and applied to the paint's stroke join when drawn.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Paint
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class LineJoinStep(
    private val paintFactory: PaintFactoryMapProvider
) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction
            .builder {
                data.optString(0)
            }
            .onDraw { canvas, paint, target ->
                if (Canvas2DContext.LINE_JOINS.contains(target)) {
                    // valueOf throws on a name Paint.Join lacks, so only strings in LINE_JOINS get
                    // here and others leave the join unchanged; "round" becomes ROUND.
                    paint.strokeJoin = Paint.Join.valueOf(target.uppercase())
                }
            }
            .createStep(paintFactory.context)
    }
}
