/*
 * Draws into an in-memory ARGB bitmap of the physical pixel size, through a Canvas bound to that
 * bitmap and exposed to the CanvasContext as androidCanvas. The canvas is scaled once by densityX
 * and densityY at construction, so drawing works in logical units. There is no surface to lock or
 * post, so it always reports ready and flush does nothing. Calling recycle frees the bitmap's
 * pixels.
 */
package com.syvonix.lib.applet.canvas.offscreen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.api.CanvasTarget
import com.syvonix.lib.applet.canvas.api.CanvasView
import com.syvonix.lib.applet.canvas.context.CanvasContext
import com.syvonix.lib.applet.canvas.context.OffscreenCanvasContext
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.utils.LogicSize
import com.syvonix.lib.applet.utils.PhysicalSize

class OffscreenCanvas2D(
    override val androidContext: Context,
    override val canvasId: String,
    override val physicalSize: PhysicalSize,
    // Defaults to the physical pixel size converted to dp
    override val logicSize: LogicSize =
        LogicSize(
            NumberUtils.pxToDp(physicalSize.width, androidContext),
            NumberUtils.pxToDp(physicalSize.height, androidContext),
        )
) : CanvasTarget {

    /**
     * Float sizes are truncated, so 320.7 becomes 320 pixels; createBitmap throws if either
     * dimension ends up zero or less.
     */
    override val bitmap = Bitmap.createBitmap(
        physicalSize.width.toInt(),
        physicalSize.height.toInt(),
        Bitmap.Config.ARGB_8888
    )

    private val canvas: Canvas = Canvas(bitmap)

    override val canvasContext: CanvasContext =
        OffscreenCanvasContext(this)

    override val androidCanvas: Canvas
        get() = canvas
    override val screenType: Int
        get() = 1

    private val ready = true

    /**
     * Copies an on-screen view's context and sizes, and adds a suffix to its id, so "c1" becomes
     * "c1-offscreen".
     */
    constructor(canvas: CanvasView) : this(
        canvas.androidContext, canvas.canvasId + "-offscreen",
        canvas.physicalSize, canvas.logicSize
    )

    companion object {}

    init {
        // Initializers run in textual order, so canvas already exists here; moving this block
        // above the canvas property would read it before it is set.
        androidCanvas.scale(densityX, densityY)
    }

    /**
     * Left empty: logicSize is fixed at construction and calls are ignored.
     */
    override fun setLogicSize(width: Float, height: Float) {

    }

    override fun isReady(): Boolean {
        return ready
    }

    override fun flush() {
    }

    /**
     * After this, neither the bitmap nor androidCanvas may be drawn to.
     */
    fun recycle() {
        this.bitmap.recycle()
    }
}
