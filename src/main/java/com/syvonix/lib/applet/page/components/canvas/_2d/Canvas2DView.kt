/*
 * Shows the recorded drawing of its Canvas2DContext: each new batch calls postInvalidate, and the
 * next onDraw replays every step onto the view's canvas. The view's size in dp is the size the
 * context uses for snapshots.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.View
import com.syvonix.lib.applet.page.components.canvas.ICanvas

/**
 * A page canvas of the legacy kind: its [Canvas2DContext] replays the applet's drawing on every
 * draw of the view. Its id is its tag.
 */
@SuppressLint("ViewConstructor")
class Canvas2DView(context: Context) : View(context), ICanvas {

    /**
     * postInvalidate lets the context ask for a redraw from any thread.
     */
    private val canvasContext = Canvas2DContext(context, this) { postInvalidate() }

    /**
     * The tag must be a String, or the cast throws.
     */
    override fun getCanvasId(): String = tag as String

    override fun getCanvasContext(): Canvas2DContext = canvasContext

    /**
     * 300 px at density 2 is 150 dp; the value is 0 before layout.
     */
    override val widthDp: Float
        get() = width / resources.displayMetrics.density

    override val heightDp: Float
        get() = height / resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvasContext.draw(canvas)
    }
}
