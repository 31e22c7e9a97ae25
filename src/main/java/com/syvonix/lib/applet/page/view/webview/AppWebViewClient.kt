/*
 * Sits between a web view and an optional client: shouldInterceptRequest tries the framework's
 * files, then the applet's, then the wrapped client. A null result lets the web view load the URL
 * itself.
 */
package com.syvonix.lib.applet.page.view.webview

import android.view.View
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.tbs.IWebView
import com.syvonix.lib.applet.tbs.WebViewClient
import com.syvonix.lib.applet.utils.AssetUtil

/**
 * Serves the framework's and the applet's stream-loaded files to a web view of the applet; other
 * requests go to [client], if any.
 */
class AppWebViewClient(private val appConfig: AppConfig, private val client: WebViewClient?) : WebViewClient() {

    override fun shouldInterceptRequest(view: IWebView, url: String?): WebResourceResponse? {
        // A view that isn't an Android View, or a null URL, gets no response, so nothing is
        // intercepted.
        val context = (view as? View)?.context ?: return null
        if (url == null) return null
        return AssetUtil.loadStreamFrameworkResource(context, url, appConfig)
            ?: AssetUtil.loadMiniAppResource(context, url, appConfig)
            ?: client?.shouldInterceptRequest(view, url)
    }
}
