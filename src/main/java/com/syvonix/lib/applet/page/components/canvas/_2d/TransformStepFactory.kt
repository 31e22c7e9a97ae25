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
                // Start from the current canvas matrix so this transform composes with earlier
                // ones; this also overwrites whatever the reused matrix held from a previous draw.
                canvas.getMatrix(t.matrix)
                val matrix = t.matrix
                // The scale is not multiplied by xScale/yScale because the current matrix already
                // carries it.
                matrix.postScale(t.scaleX, t.scaleY)
                matrix.postSkew(t.skewX, t.skewY)
                // Post operations act in device pixels, so the logical translation is converted
                // with xScale/yScale.
                matrix.postTranslate(t.translateX * outer.context.xScale, t.translateY * outer.context.yScale)
                canvas.setMatrix(t.matrix)
            }
        })
    }

}
