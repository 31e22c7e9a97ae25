/*
 * Builds a draw step that replaces the whole canvas matrix with one built from six JSON numbers,
 * scaled into pixels by the context's shared xScale and yScale. The numbers are read once into a
 * Transform that holds its own Matrix, which onDraw resets and rebuilds on every draw so no
 * earlier state leaks in.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class ScaledTransformStepFactory(
        private val outer: CanvasFactoryMap
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return outer.context.newStep(object : Canvas2DContext.CreateExtraAction<Canvas2DContext.Transform>() {

            override fun onCreateExtra(): Canvas2DContext.Transform {
                val scaleX = data.optDouble(0).toFloat()
                val skewX = data.optDouble(1).toFloat()
                val translateX = data.optDouble(2).toFloat()
                val skewY = data.optDouble(3).toFloat()
                val scaleY = data.optDouble(4).toFloat()
                val translateY = data.optDouble(5).toFloat()
                return Canvas2DContext.Transform(scaleX, skewY, translateX, skewX, scaleY, translateY, Matrix())
            }

            override fun onDraw(canvas: Canvas, paint: MyPaint, t: Canvas2DContext.Transform) {
                val matrix = t.matrix
                matrix.reset()
                // Scale and translation are multiplied by the pixel factors, so translateX 10 with
                // xScale 2 moves 20 pixels, while skew is used as given.
                matrix.postScale(t.scaleX * outer.context.xScale, t.scaleY * outer.context.yScale)
                matrix.postSkew(t.skewX, t.skewY)
                matrix.postTranslate(t.translateX * outer.context.xScale, t.translateY * outer.context.yScale)
                // setMatrix discards whatever transform the canvas already had instead of
                // composing with it.
                canvas.setMatrix(t.matrix)
            }
        })
    }

}
