/*
 * Lets the console button be dragged inside its VConsoleView through ViewDragHelper. Each move is
 * written back into the button's FrameLayout params, so the dropped spot survives the next layout.
 * The clamps read the owner's edgeMargin, topOffset, bottomOffset and bottomMargin, which
 * VConsoleView updates from tab bar offsets.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper

internal class VConsoleDragCallback(val owner: VConsoleView) : ViewDragHelper.Callback() {

    override fun tryCaptureView(child: View, pointerId: Int): Boolean {
        return child === owner.vConsoleBtn
    }

    override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
        if (changedView == owner.vConsoleBtn) {
            // Storing the left edge and the distance from the owner's bottom keeps the button
            // where it was dropped; without it, a relayout would move it back.
            val layoutParams = owner.vConsoleBtn.layoutParams as FrameLayout.LayoutParams
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.leftMargin = owner.vConsoleBtn.left
            layoutParams.bottomMargin = owner.height - owner.vConsoleBtn.bottom
        }
    }

    override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
        // The button may overhang each side by edgeMargin: owner width 1000, button 300 and
        // edgeMargin 30 allow left from -30 to 730.
        val newLeft = left.coerceAtMost(owner.width - child.width + owner.edgeMargin)
        return newLeft.coerceAtLeast(-owner.edgeMargin)
    }

    // Keeps the button between the top offset and the area reserved at the bottom
    override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
        val newTop = top.coerceAtMost(owner.height - child.height - (owner.bottomOffset - owner.edgeMargin).coerceAtLeast(owner.bottomMargin))
        return newTop.coerceAtLeast(-owner.edgeMargin + owner.topOffset)
    }

    /**
     * A non-zero range lets the helper take over a drag even though the clickable button consumes
     * the touch.
     */
    override fun getViewHorizontalDragRange(child: View): Int {
        return 1
    }

    override fun getViewVerticalDragRange(child: View): Int {
        return 1
    }
}
