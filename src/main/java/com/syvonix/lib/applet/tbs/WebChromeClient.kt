/*
 * Base class whose callbacks do nothing by default; subclasses override only the events they
 * handle.
 */
package com.syvonix.lib.applet.tbs

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback

/**
 * The browser-chrome callbacks of an [IWebView] (progress, title, permissions, file choosing),
 * whichever engine runs it.
 */
open class WebChromeClient {

    open fun onProgressChanged(view: IWebView, newProgress: Int) {}

    open fun onReceivedTitle(view: IWebView, title: String?) {}

    /**
     * Unless a subclass overrides this, every permission request a page makes is refused.
     */
    open fun onPermissionRequest(request: PermissionRequest) {
        request.deny()
    }

    /**
     * The base returns false and never calls filePathCallback.
     */
    open fun onShowFileChooser(
        webView: IWebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: android.webkit.WebChromeClient.FileChooserParams
    ): Boolean = false

    /**
     * The base ignores this call and never answers valueCallback.
     */
    open fun openFileChooser(valueCallback: ValueCallback<Uri?>, acceptType: String, capture: String) {}
}
