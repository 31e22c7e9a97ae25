/*
 * Copies the user agent string that this web view's settings report into the global
 * FinAppEnv.userAgent, replacing any earlier value.
 */
package com.syvonix.lib.applet.page.view.webview

import android.webkit.WebView
import com.syvonix.lib.applet.main.FinAppEnv

/**
 * Takes this web view's user agent as the applet's ([FinAppEnv.userAgent]), for the engines that
 * have no web view of their own to send it.
 */
fun WebView.initUserAgent() {
    FinAppEnv.userAgent = settings.userAgentString
}
