/*
 * Lays out and styles a FrameLayout cover from CoverParams. attach stores the params, tags and
 * inserts the cover, and lets the subclass add its content before calling updateLayout.
 * updateLayout merges the new params, then sets size, translation, background, padding,
 * visibility, transforms and elevation before handing off to the subclass's applyParams. The cover
 * is placed by translation rather than margins, and a layout pass is only requested when width or
 * height actually changed. Subclasses supply their content and any type-specific parameters
 * through the two abstract hooks.
 */
package com.syvonix.lib.applet.page.cover

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewParent
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.PlayerWindowView
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.dp2pixels
import com.syvonix.lib.applet.modules.ext.valueOrDefault
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.ColorUtil

abstract class CoverView(
    val context: Context,
    val iCover: ICover<out CoverView>,
    private val cover: FrameLayout
) {

    fun attach(parent: FrameLayout, coverParams: CoverParams) {
        iCover.coverParams = coverParams
        cover.tag = coverParams.viewId

        // Under another ICover the parent handles the child through addChildCover. Otherwise
        // the cover spans the parent's width and wraps its height.
        if (parent is ICover<*>) {
            parent.addChildCover(iCover)
        } else {
            parent.addView(cover, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // Content must be added before updateLayout, because a subclass's applyParams may touch
        // the content's layout params, which stay null until the content is added.
        attachContent(iCover.contentView)
        updateLayout(coverParams)
    }

    @Suppress("USELESS_CAST")
    fun updateLayout(coverParams: CoverParams) {
        // Later reads use the merged iCover.coverParams, while applyParams still receives the raw
        // argument.
        iCover.coverParams.update(coverParams)
        var requestLayout = false

        val position = iCover.coverParams.position
        if (position != null) {
            // The cast throws ClassCastException unless the parent gave the cover
            // FrameLayout.LayoutParams.
            val layoutParams = cover.layoutParams as FrameLayout.LayoutParams
            val width = context.dp2pixels(NumberUtils.nonNull(position.width).toFloat())
            val height = context.dp2pixels(NumberUtils.nonNull(position.height).toFloat())
            // Width and height are compared in pixels, so a repeated update with the same dp size
            // leaves requestLayout false.
            if (width != layoutParams.width) {
                layoutParams.width = width
                requestLayout = true
            }
            if (height != layoutParams.height) {
                layoutParams.height = height
                requestLayout = true
            }

            val parentCover = iCover.parentCover
            // There are three placement cases. Explicit offsets win. Under a parent cover the
            // position is made relative to the parent's top and left, except in a keyboard
            // accessory, where it stays absolute. Otherwise the position is absolute, less the
            // margins of the ancestors.
            if (position.offsetTop != null) {
                cover.translationX = context.dp2pixels(NumberUtils.nonNull(position.offsetLeft).toFloat()).toFloat()
                cover.translationY =
                    context.dp2pixels(NumberUtils.nonNull(position.offsetTop).toFloat()).toFloat()
            } else if (parentCover is ICover<*>) {
                if (iCover.coverParams.inKeyboardAccessory == true) {
                    cover.translationX = context.dp2pixels(NumberUtils.nonNull(position.left).toFloat()).toFloat()
                    cover.translationY =
                        context.dp2pixels(NumberUtils.nonNull(position.top).toFloat()).toFloat()
                } else {
                    val parentPosition = parentCover.coverParams.position
                    val parentTop = context.dp2pixels(NumberUtils.nonNull(parentPosition?.top).toFloat()).toFloat()
                    val parentLeft = context.dp2pixels(NumberUtils.nonNull(parentPosition?.left).toFloat()).toFloat()
                    // For example, child left 120dp and parent left 100dp give a translationX of
                    // 20dp in pixels.
                    cover.translationX =
                        context.dp2pixels(NumberUtils.nonNull(position.left).toFloat()).toFloat() - parentLeft
                    cover.translationY =
                        context.dp2pixels(NumberUtils.nonNull(position.top).toFloat()).toFloat() - parentTop
                }
            } else {
                // Walks up from the content view's parent to the FinWebView, summing left and top
                // margins. Two ancestors with top margins of 8 and 16 px shift the cover up by 24
                // px.
                var viewParent: ViewParent? = iCover.contentView.parent
                val pvParent = (context as? Activity)?.findViewById<ViewGroup>(R.id.fin_applet_player_window)
                val playerWindowView = pvParent as? PlayerWindowView
                var marginLeft = 0
                var marginTop = 0
                if (playerWindowView?.isFullScreen() == true) {
                    // 全屏时不扣除父布局的外边距
                } else {
                    // In full-screen player mode the margins stay at zero.
                    while (viewParent is View && viewParent !is FinWebView) {
                        val view = viewParent as View
                        val viewLayoutParams = view.layoutParams
                        if (viewLayoutParams is ViewGroup.MarginLayoutParams) {
                            marginLeft += viewLayoutParams.leftMargin
                            marginTop += viewLayoutParams.topMargin
                        }
                        viewParent = view.parent
                    }
                }
                cover.translationX = context.dp2pixels(NumberUtils.nonNull(position.left).toFloat()).toFloat()
                cover.translationY = context.dp2pixels(NumberUtils.nonNull(position.top).toFloat()).toFloat()
                cover.translationX = cover.translationX - marginLeft
                cover.translationY = cover.translationY - marginTop
            }
        }

        val style = iCover.coverParams.style
        if (style != null) {
            cover.background = createBackground(
                style.bgColor,
                ColorUtil.parseColor(style.borderColor.valueOrDefault("#00000000")),
                NumberUtils.nonNull(style.borderWidth).toFloat(),
                NumberUtils.nonNull(style.borderRadius).toFloat()
            )
            // Clipping to the background outline makes the content follow the rounded corners.
            cover.outlineProvider = ViewOutlineProvider.BACKGROUND
            cover.clipToOutline = true
            style.padding?.let {
                // Padding arrives as top, right, bottom, left and is reordered into Android's
                // left, top, right, bottom; arrays shorter than four are ignored.
                if (it.size > 3) {
                    cover.setPadding(
                        NumberUtils.toPx(it[3], context),
                        NumberUtils.toPx(it[0], context),
                        NumberUtils.toPx(it[1], context),
                        NumberUtils.toPx(it[2], context)
                    )
                }
            }

            // A zero scale on either axis hides the cover; any other value, including null, makes
            // it visible again.
            if (style.scaleX == 0F || style.scaleY == 0F) {
                cover.visibility = View.GONE
            } else {
                cover.visibility = View.VISIBLE
            }
            style.scaleX?.toFloat()?.let { cover.scaleX = it }
            style.scaleY?.toFloat()?.let { cover.scaleY = it }
            style.rotate?.toFloat()?.let { cover.rotation = it }
            style.opacity?.toFloat()?.let { cover.alpha = it }
        }

        // zIndex is truncated to an integer before becoming the view's z, so 2.7 gives 2.0.
        iCover.coverParams.zIndex?.toInt()?.let { cover.z = it.toFloat() }

        // Subclass params are applied after all layout and style work but before the layout
        // request.
        applyParams(coverParams)

        if (requestLayout) {
            cover.requestLayout()
        }
    }

    private fun createBackground(
        backgroundColor: String,
        borderColor: Int,
        borderWidth: Float,
        borderRadius: Float
    ): Drawable {
        val backgroundColorInt = ColorUtil.parseColor(backgroundColor)
        // The corner radius is given in dp and converted to pixels here.
        val radius = context.dp2pixels(borderRadius).toFloat()

        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        gradientDrawable.cornerRadius = radius
        gradientDrawable.setStroke(NumberUtils.toPx(borderWidth, context), borderColor)
        gradientDrawable.setColor(backgroundColorInt)
        return gradientDrawable
    }

    abstract fun attachContent(contentView: FrameLayout)
    abstract fun applyParams(coverParams: CoverParams)
}
