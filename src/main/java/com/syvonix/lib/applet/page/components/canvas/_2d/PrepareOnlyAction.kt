/*
 * Draw action that only runs its block in onPrepare, letting a step change the paint without
 * drawing; onCreate, onDraw and onRecycle do nothing.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

class PrepareOnlyAction(private val onPrepareBlock: (paint: MyPaint) -> Unit) : OnDrawAction {

  override fun onCreate(paint: MyPaint) {
  }

  override fun onPrepare(paint: MyPaint) {
    onPrepareBlock.invoke(paint)
  }

  override fun onDraw(canvas: Canvas, paint: MyPaint) {
  }

  override fun onRecycle() {
  }
}
