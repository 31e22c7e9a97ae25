/*
 * A full-size FrameLayout that holds the vConsole button and, once created, the console web view
 * beneath it. Touches go to a ViewDragHelper whose callback moves only the button, within limits
 * set by topOffset, bottomOffset, bottomMargin and edgeMargin. VConsoleManager pushes tab bar
 * offsets through updateTabBarOffsets and moves the button back above the bottom area with
 * updateVConsoleBtnPosition.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.customview.widget.ViewDragHelper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.DimensionUtil
import com.syvonix.lib.applet.page.view.webview.AppWebViewClient
import com.syvonix.lib.applet.page.view.webview.FinWebView

internal class VConsoleView(context: Context) : FrameLayout(context) {

    val vConsoleBtn: TextView
    // Top and bottom areas the button has to keep clear of, set by updateTabBarOffsets
    internal var topOffset = 0
    internal var bottomOffset = 0
    /**
     * The smallest bottom margin the button is ever placed with.
     */
    internal val bottomMargin: Int = DimensionUtil.dpToPx(this, 15)
    /**
     * How far the button may overhang an edge while being dragged.
     */
    internal val edgeMargin = DimensionUtil.dpToPx(this, 10.5f)
    private val dragHelper = ViewDragHelper.create(this, VConsoleDragCallback(this))
    var vConsoleWebView: FinWebView? = null

    init {
        vConsoleBtn = TextView(context).apply {
            // Stays invisible until the animated path of updateTabBarOffsets reveals it.
            visibility = View.INVISIBLE
            setBackgroundResource(R.drawable.fin_applet_btn_console)
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            setTextColor(Color.WHITE)
            text = "vConsole"
        }
        addView(vConsoleBtn, LayoutParams(DimensionUtil.dpToPx(this, 106), DimensionUtil.dpToPx(this, 48)).apply {
            // The initial place is the bottom-end corner.
            gravity = Gravity.BOTTOM or Gravity.END
            bottomMargin = this@VConsoleView.bottomMargin
        })
    }

    fun createVConsoleWebView(): FinWebView {
        val ctx = context
        val vConsoleWebView = FinWebView(ctx)
        vConsoleWebView.visibility = View.GONE
        // Transparent, so the web view paints no background of its own.
        vConsoleWebView.webView.setBackgroundColor(Color.TRANSPARENT)
        this.vConsoleWebView = vConsoleWebView
        if (ctx is FinAppHomeActivity) {
            this.vConsoleWebView?.setWebViewClient(AppWebViewClient(ctx.mAppConfig, null))
        }
        // Inserted at index 0 so the web view lies beneath the button
        addView(this.vConsoleWebView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        return this.vConsoleWebView!!
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The helper decides whether a drag on the button starts; once it intercepts, the
        // following events go to onTouchEvent.
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    fun updateVConsoleBtnPosition() {
        val layoutParams = vConsoleBtn.layoutParams as LayoutParams
        layoutParams.gravity = Gravity.BOTTOM or Gravity.END
        // With bottomOffset 100 and edgeMargin 30 the margin is 70; with bottomOffset 0 it falls
        // back to bottomMargin.
        layoutParams.bottomMargin = (bottomOffset - edgeMargin).coerceAtLeast(bottomMargin)
        vConsoleBtn.layoutParams = layoutParams
    }

    fun updateTabBarOffsets(top: Int, bottom: Int, animated: Boolean) {
        topOffset = top
        bottomOffset = bottom
        if (animated) {
            post {
                // A height of zero means the view is not laid out yet, so nothing can be clamped;
                // the offsets are already stored.
                if (height == 0) return@post

                val layoutParams = vConsoleBtn.layoutParams as LayoutParams
                // The largest bottom margin that keeps the button below the top area: height 2000,
                // top 100, button 150 and edgeMargin 30 give 1780.
                val allowedMaxBottomMargin = height - top - vConsoleBtn.height + edgeMargin
                if (layoutParams.bottomMargin > allowedMaxBottomMargin) {
                    layoutParams.bottomMargin = allowedMaxBottomMargin.coerceAtLeast(bottomMargin)
                    vConsoleBtn.layoutParams = layoutParams
                }
                if (vConsoleBtn.bottom > allowedMaxBottomMargin - bottom) {
                    layoutParams.bottomMargin = (bottomOffset - edgeMargin).coerceAtLeast(bottomMargin)
                    vConsoleBtn.layoutParams = layoutParams
                }
                // The button is shown unless the console web view is open.
                if (vConsoleWebView == null || vConsoleWebView?.visibility != View.VISIBLE) {
                    vConsoleBtn.visibility = View.VISIBLE
                }
            }
        }
    }

}
