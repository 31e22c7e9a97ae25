/*
 * A centred vertical stack of an error icon over a centred title, on white. It is created hidden;
 * callers set the title, choose whether the icon shows, and make the view visible themselves.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

/**
 * What a page shows instead of its content when it can't be shown: an optional error icon over
 * the error's title.
 */
class ErrorView(context: Context) : LinearLayout(context) {

    private val icon = ImageView(context).apply { setImageResource(R.drawable.fin_applet_public_toast_error) }
    private val title = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        addView(icon)
        addView(title)
        visibility = View.GONE
    }

    fun showErrorIcon(show: Boolean) {
        icon.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setTitle(text: String) {
        title.text = text
    }
}
