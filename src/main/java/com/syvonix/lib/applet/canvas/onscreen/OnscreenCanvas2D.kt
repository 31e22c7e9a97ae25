/*
 * Shows drawing on a SurfaceView, one frame at a time. The first read of androidCanvas in a frame
 * locks the surface, fills it white, scales it by density and opens a layer. flush then restores
 * that layer, posts the frame and clears the cached canvas, so the next read locks a new frame.
 * Each surface change resets the context, resizes and redraws. The view registers with the host
 * activity's FinCanvasManager while attached. resize keeps the physical and logical sizes in step
 * unless setLogicSize has turned auto sizing off.
 */
package com.syvonix.lib.applet.canvas.onscreen

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.api.CanvasView
import com.syvonix.lib.applet.canvas.context.OnscreenCanvasContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.toActivity
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF

@SuppressLint("ViewConstructor")
class OnscreenCanvas2D(context: Context, override val canvasId: String) :
    SurfaceView(context), CanvasView {

    override val androidContext: Context
        get() = context
    override val screenType: Int
        get() = 0

    private var canvas: Canvas? = null

    /**
     * Check this before reading androidCanvas: lockCanvas gives null when the surface is not
     * valid, and the getter's non-null assertion would then throw.
     */
    override fun isReady(): Boolean {
        return holder.surface.isValid
    }

    /**
     * Fixes the logical size, so later resize calls update only physicalSize.
     */
    override fun setLogicSize(width: Float, height: Float) {
        logicSize.set(width, height)
        autoLogicSize = false
    }

    val type = "2d"
    override val canvasContext = OnscreenCanvasContext(this)

    /**
     * Captured on first access (0 by 0 if read before layout) and kept current by resize.
     */
    override val physicalSize: MutableSize by lazy {
        MutableSize(width, height)
    }

    // Logical size in dp, taken from the measured pixel size on first access
    override val logicSize: MutableSizeF by lazy {
        MutableSizeF(
            NumberUtils.pxToDp(measuredWidth, androidContext),
            NumberUtils.pxToDp(measuredHeight, androidContext)
        )
    }

    init {
        holder.setFormat(PixelFormat.RGBA_8888)
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // Read only for its side effect: it locks the surface and prepares the white,
                // scaled layer before the reset and redraw.
                androidCanvas
                canvasContext.setNeedsRedraw(true)
                canvasContext.reset()
                resize(measuredWidth, measuredHeight)
                canvasContext.redraw()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }
        })
    }


    override fun flush() {
        // Returns without posting if the surface is gone or nothing was locked this frame.
        if (!holder.surface.isValid) return

        canvas ?: return

        // Restoring past the layer opened at lock draws it into the frame before posting.
        canvas!!.restoreToCount(1)
        holder.unlockCanvasAndPost(canvas!!)
        // Clearing this makes the next androidCanvas read lock a new frame.
        canvas = null
    }

    // Locks the surface lazily and prepares a white, density-scaled layer to draw on
    override val androidCanvas: Canvas
        get() {
            if (canvas == null) {
                canvas = holder.lockCanvas()

                canvas?.drawColor(Color.WHITE)
                canvas?.scale(densityX, densityY)
                canvas?.saveLayer(0f, 0f, canvas!!.width.toFloat(), canvas!!.height.toFloat(), Paint(), Canvas.ALL_SAVE_FLAG)
            }
            return canvas!!
        }

    private val finCanvasManager by lazy {
        // Resolved on first attach, from the hosting FinAppHomeActivity.
        FinCanvasManager.getInstance(context.toActivity<FinAppHomeActivity>())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Added on attach and removed on detach, so the manager holds only views that are in a
        // window.
        finCanvasManager.addCanvas(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        finCanvasManager.removeCanvas(this)
    }

    fun resize(width: Int, height: Int) {
        val dx = densityX
        val dy = densityY
        physicalSize.set(width, height)
        if (isAutoLogicSize()) {
            // With width 1080 and densityX 2.75, the logical width becomes about 392.7.
            logicSize.set(width / dx, height / dy)
        }
    }

    /**
     * Starts true; setLogicSize is the only code shown that changes it, and it sets it to false.
     */
    private var autoLogicSize: Boolean = true

    fun isAutoLogicSize(): Boolean {
        return autoLogicSize
    }
}
