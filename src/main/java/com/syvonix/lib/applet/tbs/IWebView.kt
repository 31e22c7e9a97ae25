/*
 * Gives clients url loading, the current url and script evaluation with an optional result
 * callback, without naming an engine.
 */
package com.syvonix.lib.applet.tbs

import android.webkit.ValueCallback

/**
 * A web view of either engine, as its clients see it.
 */
interface IWebView {

    fun loadUrl(url: String)

    fun getUrl(): String?

    fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?)
}
