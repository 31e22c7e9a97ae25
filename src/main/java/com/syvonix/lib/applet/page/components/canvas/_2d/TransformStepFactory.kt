package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class TransformStepFactory(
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
                // The transform multiplies the current canvas matrix on the right, as a canvas's
                // transform() does, so it composes with earlier ones in logical units; the current
                // matrix already carries xScale/yScale.
                t.matrix.setValues(floatArrayOf(t.scaleX, t.skewX, t.translateX, t.skewY, t.scaleY, t.translateY, 0f, 0f, 1f))
                canvas.concat(t.matrix)
            }
        })
    }

}
