/*
 * Handles a preload call by starting an image load as soon as the step is made, through an image
 * action whose drawing callback does nothing. The action is then recorded as an ordinary step.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.ImageDrawAction
import org.json.JSONArray

/**
 * preloadImage(path): loads the image into the loader's cache; draws nothing.
 */
internal class PreloadImageBlock(
    private val outer: CanvasFactoryMap
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        val action = object : ImageDrawAction(outer.context.context, data) {
            // Left empty, so replaying this step draws nothing, even once the bitmap has arrived.
            override fun onDrawImage(canvas: Canvas, result: Bitmap, srcRect: Rect, dstRectF: RectF, paint: MyPaint) {
            }
        }
        // The load starts here rather than at draw time, and the onLoaded callback is empty, so
        // the arrival of the image triggers nothing.
        action.execute(outer.context.context) {}
        return outer.context.newStep(action)
    }
}
