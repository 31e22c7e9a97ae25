/*
 * Draw action that runs its block only in onCreate; the other stages come from
 * OnDrawActionAdapter.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionAdapter

class OnCreateOnlyAction(private val onCreateBlock: (stateRecord: MyPaint) -> Unit) : OnDrawActionAdapter() {

  override fun onCreate(paint: MyPaint) {
    onCreateBlock(paint)
  }
}
