/*
 * Places a TextAreaConfirmBar at the bottom of a supplied FrameLayout at full width and answers
 * height, show and hide requests through TextAreaConfirmBarManager. Visibility is tracked on the
 * container rather than on the bar, so show and hide switch the container before passing the call
 * on to the bar. A nested callback gives the bar the tab bar offset and releases the page's text
 * editor when the bar is dismissed.
 */
package com.syvonix.lib.applet.page.input

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.modules.ext.DimensionUtil
import com.syvonix.lib.applet.page.PageView

internal class ConfirmBarController(
    pageCore: PageView,
    textAreaConfirmBarLayout: FrameLayout
) : TextAreaConfirmBarManager {

    internal class ConfirmBarCallback(private val pageCore: PageView) : TextAreaConfirmBar.Callback {
        override fun getTabBarOffset(): Int {
            val page = pageCore.page
            val tabBarHeight = page.realTabBarHeight
            // Only a bottom tab bar with a measured height counts: a height of 120 gives 120 when
            // the tab bar is at the bottom, and 0 when it is at the top.
            return if (tabBarHeight > 0 && !page.appConfig.isTopTabBar) {
                tabBarHeight
            } else {
                0
            }
        }

        override fun onDismiss() {
            pageCore.releaseTextEditor()
        }

    }

    private val container = textAreaConfirmBarLayout
    private val context by lazy { container.context }
    /**
     * The bar is lazy but is created at once by the init block, which sets its callback and adds
     * it to the container.
     */
    private val textAreaConfirmBar by lazy { TextAreaConfirmBar(context) }

    init {
        textAreaConfirmBar.setCallback(ConfirmBarCallback(pageCore))

        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.BOTTOM
        textAreaConfirmBarLayout.addView(textAreaConfirmBar, lp)
    }

    override fun getConfirmBarHeight(): Int {
        // The bar's own height is ignored while the container is hidden, so a bar that was
        // measured earlier still reports 0.
        return if (container.visibility == View.VISIBLE) {
            textAreaConfirmBar.height
        } else {
            0
        }
    }

    override fun getBarHeightOrDefault(): Int {
        // 未显示时使用默认高度49dp
        return getConfirmBarHeight().takeIf { it > 0 } ?: DimensionUtil.dpToPx(context, 49)
    }

    override fun show(height: Int) {
        container.visibility = View.VISIBLE
        textAreaConfirmBar.show(height)
    }

    override fun hide() {
        container.visibility = View.GONE
        textAreaConfirmBar.hide()
    }

    override fun getConfirmBar(): TextAreaConfirmBar {
        return textAreaConfirmBar
    }

}
