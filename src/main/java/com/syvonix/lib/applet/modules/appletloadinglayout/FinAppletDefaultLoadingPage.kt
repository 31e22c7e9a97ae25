/*
 * Inflates the default page into itself and keeps handles to both layouts and to the two failure
 * texts. onLoadingFailure fills those texts, and showing or hiding either layout is left to the
 * caller.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R

/**
 * The default loading page: the applet's name over a placeholder icon and a spinner while it
 * loads, and a failure layout with a title and a message. The failure layout starts hidden.
 */
class FinAppletDefaultLoadingPage(context: Context, appTitle: String? = null) : IFinAppletLoadingPage(context) {

    override val loadingLayout: View
    override val failureLayout: View
    private val failureTitle: TextView
    private val failureMessage: TextView

    init {
        // The layout is attached to this view at once, so the findViewById calls below find its
        // children; they must stay after this line.
        LayoutInflater.from(context).inflate(R.layout.fin_applet_default_loading_page, this, true)
        setBackgroundColor(Color.WHITE)
        // Touches stop here instead of reaching the views beneath the page.
        isClickable = true
        loadingLayout = findViewById(R.id.loadingLayout)
        failureLayout = findViewById(R.id.failureLayout)
        failureTitle = findViewById(R.id.tvFailureTitle)
        failureMessage = findViewById(R.id.tvFailureMessage)
        // A null title shows as an empty name instead of failing.
        findViewById<TextView>(R.id.tvLoadingAppName).text = appTitle ?: ""
    }

    /** An empty title is hidden, leaving the message alone. */
    override fun onLoadingFailure(title: String, message: String) {
        failureTitle.text = title
        failureTitle.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
        failureMessage.text = message
    }
}
