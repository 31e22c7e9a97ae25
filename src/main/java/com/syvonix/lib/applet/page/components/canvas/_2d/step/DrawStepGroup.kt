/*
 * Treats a list of steps as one step by giving DrawStep a null action and overriding draw and
 * recycle to run every child in list order, with the same canvas and paint.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint

/**
 * Steps drawn in order as one, such as the commands of a path.
 */
class DrawStepGroup(val steps: List<DrawStep>) : DrawStep(null) {

    override fun draw(canvas: Canvas, paint: MyPaint) {
        steps.forEach { it.draw(canvas, paint) }
    }

    override fun onRecycle() {
        steps.forEach { it.onRecycle() }
    }
}
