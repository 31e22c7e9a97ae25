/*
 * Turns an image-drawing call into a draw step. It builds an ImageDrawAction from the JSON
 * arguments, starts it with execute, and returns the step that newStep wraps around that same
 * action. The draw callback copies the srcRect part of the bitmap into dstRectF with the image
 * paint, and the execute callback logs and calls invalidate on the context.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.ImageDrawAction
import org.json.JSONArray

internal class ImageStepFactory(
        private val outer: CanvasFactoryMap
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        val action = object : ImageDrawAction(outer.context.context, data) {
            override fun onDrawImage(canvas: Canvas, result: Bitmap, srcRect: Rect, dstRectF: RectF, paint: MyPaint) {
                FLog.d("Canvas2DContext", "onDrawImage(${outer.context.iCanvas.getCanvasId()} - $method)")
                canvas.drawBitmap(result, srcRect, dstRectF, paint.toImagePaint())
            }
        }
        action.execute(outer.context.context) {
            FLog.d("Canvas2DContext", "execute(${outer.context.iCanvas.getCanvasId()} - $method)")
            outer.context.invalidate()
        }
        return outer.context.newStep(action)
    }

}
