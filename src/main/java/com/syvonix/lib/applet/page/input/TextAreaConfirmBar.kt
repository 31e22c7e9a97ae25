/*
 * A bar with a done button that starts hidden; show moves it up over the keyboard and hide puts it
 * back. Its Callback supplies the tab bar offset and receives the dismiss tap.
 */
package com.syvonix.lib.applet.page.input

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.DimensionUtil

/**
 * A done button that sits on top of the keyboard; tapping it dismisses the textarea.
 */
class TextAreaConfirmBar(context: Context) : FrameLayout(context) {

    interface Callback {
        fun getTabBarOffset(): Int
        fun onDismiss()
    }

    private var callback: Callback? = null

    val doneButton = TextView(context).apply {
        setText(R.string.fin_applet_confirm_bar_done)
        setTextColor(Color.rgb(0x1a, 0xad, 0x19))
        gravity = Gravity.CENTER
        // With no callback set, a tap does nothing.
        setOnClickListener { callback?.onDismiss() }
    }

    init {
        setBackgroundColor(Color.rgb(0xf7, 0xf7, 0xf7))
        visibility = GONE
        val padding = DimensionUtil.dpToPx(context, 12)
        // The button is 49 dp high, sits at the end of the bar and is centred vertically.
        addView(doneButton, LayoutParams(LayoutParams.WRAP_CONTENT, DimensionUtil.dpToPx(context, 49), Gravity.END or Gravity.CENTER_VERTICAL))
        doneButton.setPadding(padding, 0, padding, 0)
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /** Shows the bar over a keyboard [keyboardHeight] px high, less a bottom tab bar under it. */
    fun show(keyboardHeight: Int) {
        visibility = VISIBLE
        // With a 900 px keyboard and a 100 px tab bar offset, the bar moves up 800 px. A negative
        // difference is clamped to 0, so the bar never moves down.
        translationY = -(keyboardHeight - (callback?.getTabBarOffset() ?: 0)).coerceAtLeast(0).toFloat()
    }

    fun hide() {
        visibility = GONE
        // Resetting translationY means the next show starts from the bar's own place.
        translationY = 0f
    }
}
