/*
 * Loads an image and draws it in any of the three drawImage argument forms. execute asks
 * ImageLoader for the bitmap and stores it on the main thread. onDraw returns early until then;
 * after that it builds the source and destination rectangles from the arguments and hands them to
 * the subclass's onDrawImage. onRecycle drops the bitmap, so the image has to be loaded again
 * before it can draw.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.webkit.URLUtil
import com.syvonix.lib.applet.main.FinAppContextProvider
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import com.syvonix.lib.applet.utils.AppHandler
import org.json.JSONArray

/**
 * Draws the image named by data[0], once loaded, as drawImage(image, dx, dy), (image, dx, dy,
 * dWidth, dHeight) or (image, sx, sy, sWidth, sHeight, dx, dy, dWidth, dHeight).
 */
abstract class ImageDrawAction(private val context: Context, private val data: JSONArray) : OnDrawActionAdapter() {

    /**
     * Written only by the load callback on the main thread; null means the image is not loaded yet
     * or has been recycled.
     */
    private var bitmap: Bitmap? = null

    abstract fun onDrawImage(canvas: Canvas, result: Bitmap, srcRect: Rect, dstRectF: RectF, paint: MyPaint)

    /** Loads the image, from the network for URLs, else from the applet's files; [onLoaded] runs on the main thread. */
    fun execute(context: Context, onLoaded: () -> Unit) {
        val path = data.optString(0)
        // A path that isn't a network URL is resolved to a local file path when the context
        // supplies the app config; otherwise the raw path is tried as it is.
        val url = if (URLUtil.isNetworkUrl(path)) path
        else (context as? FinAppContextProvider)?.appContext?.appConfig?.getLocalFileAbsolutePath(context, path) ?: path
        ImageLoader.get(context).load(url, object : BitmapCallback {
            override fun onLoadSuccess(r: Bitmap) {
                AppHandler.get().post {
                    bitmap = r
                    onLoaded()
                }
            }

            // A failed load leaves bitmap null, so the step draws nothing and onLoaded is never
            // called.
            override fun onLoadFailure() {
            }
        })
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        val image = bitmap ?: return
        // n counts the numbers after the image path: 2, 4 or 8 for the three forms.
        val n = data.length() - 1
        // The source rect comes from arguments 1 to 4 only in the nine-argument form; in every
        // other form it covers the whole image.
        val src = if (n >= 8) rectOf(1) else RectF(0f, 0f, image.width.toFloat(), image.height.toFloat())
        val dx = if (n >= 8) 5 else 1
        // With [path, 10, 20], n is 2, so dst runs from (10,20) to (10+width, 20+height). With
        // [path, 10, 20, 50, 40], n is 4, so dst is rectOf(1), which is (10,20,60,60).
        val dst = if (n >= 4) rectOf(dx) else RectF(arg(1), arg(2), arg(1) + image.width, arg(2) + image.height)
        // Source coordinates are cut to whole pixels to fit the integer Rect, while the
        // destination keeps its floats.
        onDrawImage(canvas, image, Rect(src.left.toInt(), src.top.toInt(), src.right.toInt(), src.bottom.toInt()), dst, paint)
    }

    override fun onRecycle() {
        bitmap = null
    }

    /**
     * An argument that is missing or non-numeric reads as 0.
     */
    private fun arg(i: Int) = data.optDouble(i, 0.0).toFloat()

    /**
     * Reads x, y, width and height starting at index i and turns them into left, top, right and
     * bottom.
     */
    private fun rectOf(i: Int) = RectF(arg(i), arg(i + 1), arg(i) + arg(i + 2), arg(i + 1) + arg(i + 3))
}
