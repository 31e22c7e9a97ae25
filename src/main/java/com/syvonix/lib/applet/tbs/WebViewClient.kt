/*
 * Base class with no-op defaults: pages load unaltered, no url is overridden and no request is
 * intercepted.
 */
package com.syvonix.lib.applet.tbs

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/**
 * The page-loading callbacks of an [IWebView], whichever engine runs it.
 */
open class WebViewClient {

    open fun onPageStarted(view: IWebView, url: String?, favicon: Bitmap?) {}

    open fun onPageFinished(view: IWebView, url: String?) {}

    open fun shouldOverrideUrlLoading(view: IWebView, url: String?): Boolean = false

    /**
     * Passes the request's url on to the string overload, so overriding only that one covers both
     * calls.
     */
    open fun shouldOverrideUrlLoading(view: IWebView, request: WebResourceRequest): Boolean =
        shouldOverrideUrlLoading(view, request.url.toString())

    open fun shouldInterceptRequest(view: IWebView, url: String?): WebResourceResponse? = null
}
