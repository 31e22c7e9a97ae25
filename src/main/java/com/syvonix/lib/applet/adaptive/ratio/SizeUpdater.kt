/*
 * Sizes and centres the applet root layout inside its container for a fixed aspect ratio, choosing
 * the base size from the layout's mode and current orientation. The container size is read live on
 * each call, while the new content height caps the result and sets the vertical centring.
 */
package com.syvonix.lib.applet.adaptive.ratio

import android.content.res.Configuration
import android.view.ViewGroup
import com.syvonix.lib.applet.utils.PhysicalSize

/**
 * 根据屏幕大小计算容器的大小
 */
internal class SizeUpdater(private val layout: RatioAdaptiveLayout) : (Int, Int) -> Unit {

    /**
     * Scales the ratio to the container. Example: the portrait branch with a container of
     * 1080x1920 and ratio 16x9 gives baseWidth 9 and baseHeight 16, so the scale is 1920/16 = 120 and
     * the result is 1080x1920, capped by the content height.
     */
    override fun invoke(newContentWidth: Int, newContentHeight: Int) {
        val containerSize = PhysicalSize(
            layout.container.width,
            layout.container.height
        )
        val baseWidth: Int
        val baseHeight: Int
        val scale: Float
        // Any mode other than "landscape" or "auto" takes the portrait branch.
        when (layout.mode) {
            "landscape" -> {
                // 横屏模式
                if (layout.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    // Example: ratio 16x9 in a 1080x1920 container gives scale 1080/16 = 67.5 and
                    // a 1080x607 box, with top margin (1920 - 607) / 2 = 656 when the content
                    // height is 1920.
                    baseWidth = layout.ratio.width
                    baseHeight = layout.ratio.height
                } else {
                    // With the container as the base, the scale is 1, so the box fills the
                    // container.
                    baseWidth = containerSize.width
                    baseHeight = containerSize.height
                }
                scale = containerSize.width.toFloat() / baseWidth.toFloat()
            }
            "auto" -> {
                // 自适应模式
                if (layout.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    baseWidth = layout.ratio.height
                    baseHeight = layout.ratio.width
                    scale = containerSize.height.toFloat() / baseHeight.toFloat()
                } else {
                    baseWidth = containerSize.width
                    baseHeight = containerSize.height
                    scale = containerSize.width.toFloat() / baseWidth.toFloat()
                }
            }
            else -> {
                // 竖屏模式
                if (layout.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    baseWidth = layout.ratio.height
                    baseHeight = layout.ratio.width
                } else {
                    // Example: a 1920x1080 container gives base 1080x1920 and scale 0.5625, so a
                    // 607x1080 portrait box with left margin (1920 - 607) / 2 = 656.
                    baseWidth = containerSize.height
                    baseHeight = containerSize.width
                }
                scale = containerSize.height.toFloat() / baseHeight.toFloat()
            }
        }
        val layoutWidth = (baseWidth * scale).toInt().coerceAtMost(containerSize.width)
        val layoutHeight = (scale * baseHeight).toInt().coerceAtMost(newContentHeight)
        // request layout
        val lp = layout.rootLayout.layoutParams as ViewGroup.MarginLayoutParams
        lp.width = layoutWidth
        lp.height = layoutHeight
        lp.leftMargin = (containerSize.width - layoutWidth) / 2
        lp.topMargin = (newContentHeight - layoutHeight) / 2
        layout.rootLayout.requestLayout()
    }

}
