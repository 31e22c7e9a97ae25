/*
 * Defines the lifecycle hooks of a draw action. DrawStep calls onPrepare and then onDraw on each
 * replay, and calls onRecycle when the step is recycled.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint

/**
 * One drawing command: made once, then prepared and drawn on every replay of the canvas.
 */
interface OnDrawAction {

    fun onCreate(paint: MyPaint)

    fun onPrepare(paint: MyPaint)

    fun onDraw(canvas: Canvas, paint: MyPaint)

    fun onRecycle()
}
