/*
 * Fills or strokes with a tiled image loaded asynchronously from a network URL or an applet-local
 * path. The first setter call applies a 1x1 placeholder shader and starts the load. When the
 * bitmap arrives, a shader is built on the main thread, handed to the paint and the canvas is
 * invalidated, so the redraw that follows gets the cached shader. mode picks the tiling direction.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Shader
import android.webkit.URLUtil
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import com.syvonix.lib.applet.utils.AppHandler

class PatternStyle(
    canvasContext: Canvas2DContext,
    type: String,
    path: String,
    val mode: String
) : Style(canvasContext, type) {
    private var bitmapShader: BitmapShader? = null
    private var placeholderShader: BitmapShader? = null
    private var placeholderBitmap: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    /**
     * Network URLs are used as given, and other paths are resolved through the app config. The
     * canvas context must be a FinAppHomeActivity, or the cast throws at construction.
     */
    private val realPath: String =
        if (URLUtil.isNetworkUrl(path)) path else (canvasContext.context as FinAppHomeActivity).mAppConfig.getLocalFileAbsolutePath(canvasContext.context, path)
    private var bitmap: Bitmap? = null
    private var isRequesting = false

    private fun loadResource(onPlaceholder: (Shader) -> Unit, callback: (Shader, Boolean) -> Unit) {
        // A cached shader is applied at once with no invalidate, since the current draw already
        // uses it.
        bitmapShader?.let {
            callback(it, false)
            return
        }

        // A load is in flight, so this call applies no shader and leaves the paint as it was.
        if (isRequesting) {
            return
        }
        fun createBitmapShader(bitmap: Bitmap): BitmapShader {
            // Each axis gets REPEAT or CLAMP. For example, repeat-x tiles horizontally and repeats
            // the edge pixels vertically, and any other mode throws.
            return when (mode) {
                "repeat" -> BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                "repeat-x" -> BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP)
                "repeat-y" -> BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.REPEAT)
                "no-repeat" -> BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                else -> throw IllegalArgumentException("Unknown mode when create PatternStyle")
            }
        }
        isRequesting = true
        // The placeholder bitmap is null after recycle, and then no placeholder is applied.
        placeholderBitmap?.let {
            placeholderShader = createBitmapShader(it)
            onPlaceholder(placeholderShader!!)
        }
        ImageLoader.get(canvasContext.context).load(realPath, object : BitmapCallback {
            override fun onLoadSuccess(r: Bitmap) {
                isRequesting = false
                val scaledBmp = Bitmap.createScaledBitmap(r, r.width, r.height, false)
                bitmap = scaledBmp
                // The shader is built and applied on the main handler, so the paint change and the
                // invalidate happen on the UI thread.
                AppHandler.getMainHandler().post {
                    isRequesting = false
                    bitmapShader = createBitmapShader(scaledBmp)
                    callback(bitmapShader!!, true)
                    placeholderShader = null
                }
            }

            override fun onLoadFailure() {
                // No shader is cached, so the next setter call starts a new load.
                isRequesting = false
            }
        })
    }

    override fun setFillStyle(context: Context, paint: MyPaint) {
        loadResource({
            paint.setFillStyle(it)
        }, { shader, shouldInvalidate ->
            paint.setFillStyle(shader)
            if (shouldInvalidate) {
                canvasContext.invalidate()
            }
        })
    }

    override fun setStrokeStyle(context: Context, paint: MyPaint) {
        loadResource({
            paint.setStrokeStyle(it)
        }, { shader, shouldInvalidate ->
            paint.setStrokeStyle(shader)
            if (shouldInvalidate)
                canvasContext.invalidate()
        })
    }

    override fun recycle() {
        placeholderShader = null
        placeholderBitmap?.recycle()
        placeholderBitmap = null
        bitmap = null
    }

    companion object {
        private const val TAG = "PatternStyle"
    }
}
