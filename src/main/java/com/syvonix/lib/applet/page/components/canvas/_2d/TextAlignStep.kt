/*
 * Turns a text-align call into a draw step that maps the first argument string onto the paint's
 * Paint.Align when drawn.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Paint
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class TextAlignStep(
    private val paintFactory: PaintFactoryMapProvider
) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction
            .builder {
                data.optString(0)
            }
            .onDraw { canvas, paint, target ->
                if (Canvas2DContext.TEXT_ALIGNS.contains(target)) {
                    // "start"/"end" have no Paint.Align counterpart; map them to LEFT/RIGHT
                    val newTarget = when (target) {
                        "start" -> "left"
                        "end" -> "right"
                        else -> target
                    }
                    // Only strings in TEXT_ALIGNS reach valueOf, which would throw on an unknown
                    // name; any other value leaves the alignment unchanged. Example: "end" becomes
                    // "right", then RIGHT.
                    paint.textAlign = Paint.Align.valueOf(newTarget.uppercase())
                }
            }
            .createStep(paintFactory.context)
    }
}
