/*
 * Opens one URL in a plain WebView that fills the activity, with the activity title set from the
 * launch intent. start writes the intent extras and onCreate reads them back under the same keys.
 */
package com.syvonix.lib.applet.modules.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

/**
 * Shows one web page, such as a help page of the applet server, under the given title.
 */
class WebViewActivity : Activity() {

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_NAVIGATION_STYLE = "navigationStyle"
        const val EXTRA_APP_ID = "appId"

        fun start(context: Context, url: String, title: String?, navigationStyle: String?, appId: String? = null) {
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_NAVIGATION_STYLE, navigationStyle)
                .putExtra(EXTRA_APP_ID, appId)
            // An Application or Service context has no task for the new activity to join, so
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from one.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing title extra sets the title to an empty string.
        title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val webView = WebView(this)
        setContentView(webView)
        // Without a URL the method returns after the WebView is already the content view, so the
        // activity stays open showing a blank page.
        webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: return)
    }
}
