/*
 * Draw action whose only work happens in onDraw, where it passes the canvas and paint to its
 * block; onCreate, onPrepare and onRecycle do nothing.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

class OnDrawOnlyAction(private val onDrawBlock: (canvas: Canvas, paint: MyPaint) -> Unit) : OnDrawAction {

  override fun onCreate(paint: MyPaint) {
  }

  override fun onPrepare(paint: MyPaint) {
  }

  override fun onDraw(canvas: Canvas, paint: MyPaint) {
    onDrawBlock.invoke(canvas, paint)
  }

  override fun onRecycle() {
  }
}
