/*
 * A service engine backed by a web view. The view is built on first use, set as its own bridge
 * handler, and loads service.html through a file URL. Scripts, package scripts and callbacks all
 * go through the view's loadJavaScript. Tasks use the inherited main-thread handler, and onDestroy
 * clears them before destroying the view.
 */
package com.syvonix.lib.applet.service

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.ValueCallback
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * Runs the applet's service layer (service.html of its source folder) in a hidden system web
 * view; the JS calls APIs and publishes events through the bridge.
 */
class WebViewEngine(appService: AppService) : BaseJSEngine(appService) {

    /** Hidden in the service; a game's frame shows it in the game's container instead. */
    val webView: FinPageWebView by lazy {
        FinPageWebView(activity).also {
            it.setJsHandler(this)
            // Attached at 1 by 1 pixel. For games the view is not added to the service at all.
            if (!activity.finAppletContainer.isGame()) appService.addView(it, ViewGroup.LayoutParams(1, 1))
        }
    }

    fun getPageWebView(): FinPageWebView = webView

    /**
     * Reading this creates the web view if it does not exist yet.
     */
    override val engineId: String
        get() = "webview-${webView.viewId}"

    override fun init(args: Bundle) {
        webView
    }

    override fun preLoadService() = loadService()

    override fun loadService() {
        val source = activity.mAppConfig.getMiniAppSourcePath(activity)
        webView.loadUrl("file://" + File(source, "service.html").absolutePath)
    }

    /**
     * Games refresh the game presenter instead of loading service.html.
     */
    override fun loadGameService() = activity.finAppletContainer.getGamePresenter().refresh()

    override fun onDestroy() {
        // Pending main-thread tasks are removed first, so none of them run against the destroyed
        // view.
        handler.removeCallbacksAndMessages(null)
        webView.destroy()
    }

    override fun evaluateJavascript(js: String, callback: ValueCallback<String>?) = webView.loadJavaScript(js, callback)

    override fun loadJavaScript(js: String) = webView.loadJavaScript(js)

    override fun loadJavaScript(js: String, tag: String) = webView.loadJavaScript(js)

    /** Runs the script file [fp] and answers its text, or null when it can't be read. */
    override fun loadJsFile(fp: String): String? {
        val file = File(fp)
        if (!file.isFile) return null
        return file.readText().also { loadJavaScript(it) }
    }

    /**
     * Runs the service scripts (".appservice.js") that the packages list, then tells
     * [valueCallback] their names.
     */
    override fun loadPackageJs(packageJss: List<Package>, valueCallback: ValueCallback<String>) {
        val source = activity.mAppConfig.getMiniAppSourcePath(activity)
        // For example, pages p/a.appservice.js and p/a.html run only the first and report
        // p/a.appservice.js.
        val scripts = packageJss.flatMap { it.pages.orEmpty() }.filter { it.endsWith(".appservice.js") }
        scripts.forEach { loadJsFile(File(source, it).absolutePath) }
        // Called on the calling thread. Names of files that were not found are still included.
        valueCallback.onReceiveValue(scripts.joinToString(","))
    }

    override fun setWebViewBackgroundColor(color: Int) {
        webView.setBackgroundColor(color)
    }

    override fun callback(callbackId: String?, params: String?) {
        handler.post {
            // callbackId and params are inserted raw, so params must already be JS text. For
            // example, id 3 and {"ok":1} give invokeCallbackHandler(3,{"ok":1}).
            loadJavaScript(String.format("javascript:ServiceJSBridge.invokeCallbackHandler(%s,%s)", callbackId, params))
        }
    }
}
