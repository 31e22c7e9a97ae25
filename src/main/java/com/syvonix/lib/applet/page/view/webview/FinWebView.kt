/*
 * Wraps the system WebView for the applet runtime. Its settings enable JavaScript, file access and
 * DOM storage, and setJsHandler exposes an IBridge to the page. setWebViewClient and
 * setWebChromeClient adapt the runtime's own client types onto the system callbacks, always
 * passing this view as the IWebView. Each instance gets an increasing viewId, and scroll changes
 * are relayed to an optional listener.
 */
package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.tbs.IWebView
import com.syvonix.lib.applet.tbs.WebChromeClient
import com.syvonix.lib.applet.tbs.WebViewClient
import java.util.concurrent.atomic.AtomicInteger

/**
 * The system web view that runs an applet's service or page, with the JS bridge into the native
 * side under the name [JS_BRIDGE_NAME].
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
open class FinWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs), IWebView {

    companion object {
        const val JS_BRIDGE_NAME = "FinJSCore"
        /**
         * Shared by every FinWebView in the process, so ids count up from 1 across all instances
         * and stay distinct across threads.
         */
        private val ids = AtomicInteger()
    }

    /** Tells the web views of one applet apart in the events sent to its JS. */
    val viewId: Int = ids.incrementAndGet()

    init {
        // JavaScript must be on for the bridge and loadJavaScript to work at all.
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.domStorageEnabled = true
    }

    /** The engine's web view: with the system engine, this view. */
    val webView: FinWebView
        get() = this

    /** The view that draws the page; the page's native editors move with it. */
    val innerView: View
        get() = this

    /**
     * A cover over the page passes on a drag ([activeTouch]) so the page moves under it.
     */
    fun onCoverTouch(activeTouch: Boolean, event: MotionEvent?) {
        // Only an active touch with an event is forwarded; the event goes through this view's own
        // touch handling as if it had landed here.
        if (activeTouch && event != null) {
            onTouchEvent(event)
        }
    }

    /**
     * Lets the page's JavaScript call [bridge].
     */
    fun setJsHandler(bridge: IBridge) {
        // The injected object only appears to page script after the next page load, so this has to
        // run before loadUrl. Its methods run on a background thread of the web view, not on the
        // main thread.
        addJavascriptInterface(JsInterface(bridge), JS_BRIDGE_NAME)
    }

    fun setWebViewClient(client: WebViewClient) {
        // An overload of the system setter that takes the runtime's client. Only page start, page
        // finish, URL override and request interception are forwarded; the system's other
        // callbacks keep their default behaviour.
        super.setWebViewClient(object : android.webkit.WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) =
                client.onPageStarted(this@FinWebView, url, favicon)

            override fun onPageFinished(view: WebView, url: String?) = client.onPageFinished(this@FinWebView, url)

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                client.shouldOverrideUrlLoading(this@FinWebView, request)

            // The runtime client sees only the URL string, not the headers or the method.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                client.shouldInterceptRequest(this@FinWebView, request.url.toString())
        })
    }

    fun setWebChromeClient(client: WebChromeClient) {
        // Forwards progress, title, permission requests and file choosing; permission requests are
        // passed on without a view.
        super.setWebChromeClient(object : android.webkit.WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) = client.onProgressChanged(this@FinWebView, newProgress)

            override fun onReceivedTitle(view: WebView, title: String?) = client.onReceivedTitle(this@FinWebView, title)

            override fun onPermissionRequest(request: PermissionRequest) = client.onPermissionRequest(request)

            override fun onShowFileChooser(
                view: WebView, filePathCallback: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean = client.onShowFileChooser(this@FinWebView, filePathCallback, params)
        })
    }

    /** Told when the page scrolls. */
    interface OnScrollListener {
        fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int)
    }

    private var onScrollListener: OnScrollListener? = null

    fun setOnScrollListener(listener: OnScrollListener?) {
        onScrollListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // The system view handles the scroll first, then the listener hears the same four values.
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollListener?.onScrollChanged(l, t, oldl, oldt)
    }

    /**
     * Runs [js], with or without its "javascript:" prefix.
     */
    fun loadJavaScript(js: String, callback: ValueCallback<String>? = null) {
        // Example: "javascript:foo()" and "foo()" both run foo(). evaluateJavascript has to be
        // called on the main thread, and callback receives the script's result as a string.
        evaluateJavascript(js.removePrefix("javascript:"), callback)
    }

    /**
     * Each method hands the page's call straight to the bridge; the two-argument invoke is the
     * only one declared to return a String to the page.
     */
    private class JsInterface(private val bridge: IBridge) {
        @JavascriptInterface
        fun invoke(event: String?, params: String?): String? = bridge.invoke(event, params)

        @JavascriptInterface
        fun invoke(event: String?, params: String?, callbackId: String?) = bridge.invoke(event, params, callbackId)

        @JavascriptInterface
        fun publish(event: String?, params: String?, viewIds: String?) = bridge.publish(event, params, viewIds)

        @JavascriptInterface
        fun callback(callbackId: String?, params: String?) = bridge.callback(callbackId, params)

        @JavascriptInterface
        fun webInvoke(event: String?, params: String?, callbackId: String?) = bridge.webInvoke(event, params, callbackId)

        @JavascriptInterface
        fun webPublish(event: String?, params: String?, viewIds: String?) = bridge.webPublish(event, params, viewIds)

        @JavascriptInterface
        fun webCallback(callbackId: String?, params: String?) = bridge.webCallback(callbackId, params)
    }
}
