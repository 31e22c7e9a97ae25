/*
 * Wraps an optional OnDrawAction as a step that can be replayed. draw runs the action's prepare
 * and draw hooks on the same paint, and recycling is handed on to the action.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint

/**
 * A recorded command of a canvas, named after the method that made it.
 */
open class DrawStep(private val action: OnDrawAction?) {

    var name: String = ""

    open fun draw(canvas: Canvas, paint: MyPaint) {
        // onPrepare always runs before onDraw with the same paint; a null action makes the step do
        // nothing at all.
        action?.onPrepare(paint)
        action?.onDraw(canvas, paint)
    }

    open fun onRecycle() {
        action?.onRecycle()
    }
}
