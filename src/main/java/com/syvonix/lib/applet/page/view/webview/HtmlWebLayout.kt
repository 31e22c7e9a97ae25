/*
 * Hosts one FinWebView that fills the frame, wiring its title and finished-page callbacks to the
 * listener and its JS bridge to apisManager, then loads url if one is given. A synchronous invoke
 * from page script returns apisManager's answer directly. Asynchronous calls go to
 * apisManager.invoke with a callback id, and their results come back by running a handler in the
 * page.
 */
package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.support.html.LoadHtmlReason
import com.syvonix.lib.applet.tbs.IWebView
import com.syvonix.lib.applet.tbs.WebViewClient

/**
 * A plain web page inside an applet, such as an offline-web applet's content; its JavaScript
 * calls the applet's APIs through the bridge.
 */
@SuppressLint("ViewConstructor")
class HtmlWebLayout(
    activity: Activity,
    val appConfig: AppConfig,
    private val apisManager: ApisManager,
    val pageView: PageView?,
    val url: String?,
    private val listener: Listener?
) : FrameLayout(activity) {

    interface Listener {
        fun onReceivedTitle(title: String)

        fun updateLeftButton()
    }

    /**
     * Declared before init, so it already exists when init adds and configures it.
     */
    val webView = FinWebView(activity)

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Assigning the property uses the system setter, not FinWebView's overload, so this is a
        // plain system chrome client; a null title reaches the listener as an empty string.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                listener?.onReceivedTitle(title.orEmpty())
            }
        }
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: IWebView, url: String?) {
                // Each finished page may change canGoBack, so the listener is asked to refresh its
                // left button.
                listener?.updateLeftButton()
            }
        })
        webView.setJsHandler(object : IBridge {
            // Runs on the web view's bridge thread, and the page's call waits until invokeSync
            // returns.
            override fun invoke(event: String?, params: String?): String? = apisManager.invokeSync(Event(event, params))

            // The invoke and callback names just reuse the web variants; publish events are
            // ignored.
            override fun invoke(event: String?, params: String?, callbackId: String?) = webInvoke(event, params, callbackId)

            override fun publish(event: String?, params: String?, viewIds: String?) {}

            override fun callback(callbackId: String?, params: String?) = webCallback(callbackId, params)

            override fun webInvoke(event: String?, params: String?, callbackId: String?) {
                // The bridge itself is handed over, so results can come back through webCallback.
                apisManager.invoke(Event(event, params, callbackId), this)
            }

            override fun webPublish(event: String?, params: String?, viewIds: String?) {}

            override fun webCallback(callbackId: String?, params: String?) {
                // Posted to the main thread because bridge calls arrive on a background thread and
                // the web view must be driven from the main one. Example: id 3 with {"a":1} runs
                // FinChatJSBridge.webInvokeCallbackHandler(3,{"a":1}) in the page.
                webView.post {
                    webView.loadJavaScript(String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, params))
                }
            }
        })
        // Loaded last, after the bridge is in place, so the first page already sees it.
        url?.let { webView.loadUrl(it) }
    }

    fun canGoBack() = webView.canGoBack()

    fun goBack() = webView.goBack()

    /**
     * Shows the page of its own that [reason] calls for.
     */
    fun loadHtml(reason: LoadHtmlReason) {
        val text = when (reason) {
            LoadHtmlReason.LEGAL -> context.getString(R.string.fin_applet_page_not_found_notice)
        }
        // With a null base URL the page runs as about:blank; the notice text is put into the
        // markup as it is.
        webView.loadDataWithBaseURL(null, "<html><body><p>$text</p></body></html>", "text/html", "utf-8", null)
    }
}
