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
     * 1080x1920 and ratio 16x9 gives mWidth 9 and mHeight 16, so the scale is 1920/16 = 120 and
     * the result is 1080x1920, capped by the content height.
     */
    override fun invoke(newContentWidth: Int, newContentHeight: Int) {
        val physicalSize = PhysicalSize(
            layout.container.width,
            layout.container.height
        )
        val mWidth: Int
        val mHeight: Int
        val ratio: Float
        when (layout.mode) {
            "landscape" -> {
                // 横屏模式
                if (layout.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    mWidth = layout.ratio.width
                    mHeight = layout.ratio.height
                } else {
                    mWidth = physicalSize.width
                    mHeight = physicalSize.height
                }
                ratio = physicalSize.width.toFloat() / mWidth.toFloat()
            }
            "auto" -> {
                // 自适应模式
                if (layout.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    mWidth = layout.ratio.height
                    mHeight = layout.ratio.width
                    ratio = physicalSize.height.toFloat() / mHeight.toFloat()
                } else {
                    mWidth = physicalSize.width
                    mHeight = physicalSize.height
                    ratio = physicalSize.width.toFloat() / mWidth.toFloat()
                }
            }
            else -> {
                // 竖屏模式
                if (layout.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    mWidth = layout.ratio.height
                    mHeight = layout.ratio.width
                } else {
                    mWidth = physicalSize.height
                    mHeight = physicalSize.width
                }
                ratio = physicalSize.height.toFloat() / mHeight.toFloat()
            }
        }
        // Width is capped by the container and height by the new content height, so both margins
        // below are non-negative.
        val layoutWidth = (mWidth * ratio).toInt().coerceAtMost(physicalSize.width)
        val layoutHeight = (ratio * mHeight).toInt().coerceAtMost(newContentHeight)
        // request layout
        val lp = layout.rootLayout.layoutParams as ViewGroup.MarginLayoutParams
        lp.width = layoutWidth
        lp.height = layoutHeight
        // Centres the root layout horizontally in the container and vertically in the content.
        lp.leftMargin = (physicalSize.width - layoutWidth) / 2
        lp.topMargin = (newContentHeight - layoutHeight) / 2
        layout.rootLayout.requestLayout()
    }

}
