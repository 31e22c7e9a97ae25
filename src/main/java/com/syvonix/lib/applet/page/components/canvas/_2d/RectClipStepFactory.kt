/*
 * Builds a draw step that clears a rectangle to transparent. The JSON arguments x, y, width and
 * height become a RectF once in onCreateExtra, and onDraw clips to that rectangle and erases
 * inside it.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.RectF
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class RectClipStepFactory(
        private val outer: CanvasFactoryMap
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return outer.context.newStep(object : Canvas2DContext.CreateExtraAction<RectF>() {

            override fun onCreateExtra(): RectF {
                val x = data.optDouble(0).toFloat()
                val y = data.optDouble(1).toFloat()
                val width = data.optDouble(2).toFloat()
                val height = data.optDouble(3).toFloat()
                // The right and bottom edges are x + width and y + height, so [10, 20, 30, 40]
                // gives RectF(10, 20, 40, 60); a missing argument reads as NaN.
                return RectF(x, y, x + width, y + height)
            }

            override fun onDraw(canvas: Canvas, paint: MyPaint, t: RectF) {
                // save and restore keep the clip from narrowing the drawing of later steps.
                canvas.save()
                canvas.clipRect(t)
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                canvas.restore()
            }
        })
    }

}
