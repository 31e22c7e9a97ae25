/*
 * Builds a draw step that sets the logical canvas size from the first two JSON numbers and
 * rescales the canvas so that size fills its pixels. The new factors are stored on the shared
 * context, where other steps read them.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class SizeChangeStepFactory(
        private val outer: CanvasFactoryMap
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return outer.context.newStep(object : Canvas2DContext.SizeChangeAction() {

            override fun onPrepare(paint: MyPaint, size: Canvas2DContext.SizeF) {
                size.setSize(
                        data.optDouble(0).toFloat(),
                        data.optDouble(1).toFloat()
                )
            }

            override fun onDraw(canvas: Canvas, paint: MyPaint, size: Canvas2DContext.SizeF) {
                // A zero size would divide by zero below, so the step draws nothing.
                if (size.width == 0F || size.height == 0F) {
                    return
                }

                clear(canvas)

                // The old factor must be undone before it is replaced: with old xScale 1.5 and a
                // 600-pixel canvas 300 units wide, the net scale becomes 2.
                canvas.scale(1f / outer.context.xScale, 1f / outer.context.yScale)

                outer.context.xScale = canvas.width / size.width
                outer.context.yScale = canvas.height / size.height

                canvas.scale(outer.context.xScale, outer.context.yScale)
            }
        })
    }

}
