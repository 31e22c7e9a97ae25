/*
 * Draw action that runs one block in onPrepare with the paint and another in onDraw with the
 * canvas and paint, while onCreate and onRecycle do nothing.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

class PrepareAndDrawAction(
    private val onPrepareBlock: (paint: MyPaint) -> Unit,
    private val onDrawBlock: (canvas: Canvas, paint: MyPaint) -> Unit
) : OnDrawAction {

  override fun onCreate(paint: MyPaint) {
  }

  override fun onPrepare(paint: MyPaint) {
    onPrepareBlock.invoke(paint)
  }

  override fun onDraw(canvas: Canvas, paint: MyPaint) {
    onDrawBlock.invoke(canvas, paint)
  }

  override fun onRecycle() {
  }
}
