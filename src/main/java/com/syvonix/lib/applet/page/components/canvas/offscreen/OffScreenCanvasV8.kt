/*
 * Implements ICanvas for a canvas that has no view. It owns one Canvas2DContext, made with the
 * activity and this canvas, and reports its id and a size of zero.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext

/**
 * A further canvas of a game, not shown: its drawing is kept by its context and read back from it.
 */
class OffScreenCanvasV8(private val canvasId: String, activity: FinAppHomeActivity) : ICanvas {

    /**
     * The trailing callback is empty, so this canvas does nothing when the context invokes it.
     */
    private val canvasContext = Canvas2DContext(activity, this) {}

    override fun getCanvasId(): String = canvasId

    override fun getCanvasContext(): Canvas2DContext = canvasContext

    override val widthDp: Float = 0f

    override val heightDp: Float = 0f
}
