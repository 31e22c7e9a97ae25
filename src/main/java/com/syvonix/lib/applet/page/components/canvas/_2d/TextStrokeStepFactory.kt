/*
 * Builds a step that outlines text, taking the string, x, y and a fourth number from the JSON
 * arguments when the step's extra is created. At draw time y goes through getTextBaselineYOf
 * before the text is drawn with the stroke paint.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class TextStrokeStepFactory(
        private val outer: CanvasFactoryMap
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            // getString throws if index 0 is missing; the fourth value goes through
            // NumberUtils.orDefault with -1 as its fallback.
            Canvas2DContext.Text(
                data.getString(0),
                data.optDouble(1).toFloat(),
                data.optDouble(2).toFloat(),
                NumberUtils.orDefault(data.optDouble(3), -1F).toFloat()
            )
        }
                .onDraw { canvas, paint, t ->
                    canvas.drawText(
                        t.text,
                        t.x,
                        paint.getTextBaselineYOf(t.y),
                        paint.toStrokePaint()
                    )
                }
                .createStep(outer.context)
    }
}
