package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.view.ErrorView
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout
import com.syvonix.lib.applet.widget.ToastView
import com.syvonix.lib.applet.tbs.IWebView
import com.syvonix.lib.applet.tbs.WebViewClient
import java.io.File

/**
 * The content of an applet page: the framework's page frame in a web view, opened at [path].
 */
@SuppressLint("ViewConstructor")
class PageView(val activity: FinAppHomeActivity, val page: AppletPage, val path: String) : FrameLayout(activity) {

    /** What went wrong when the page could not be shown, or null. */
    var error: Error? = null

    val pageWebView = FinWebView(activity)

    /** Shows a page of the library's own in place of the applet's, such as "page not found". */
    val htmlWebLayout by lazy {
        HtmlWebLayout(activity, activity.mAppConfig, activity.finAppletContainer.apisManager, this, null, null).also {
            it.visibility = GONE
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    val errorView = ErrorView(activity)

    val toastView = ToastView(activity)

    /** Whether pulling the page down asks the applet to refresh it. */
    var pullDownRefreshEnabled = true
        private set

    init {
        addView(pageWebView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(errorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(toastView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        pageWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: IWebView, url: String?) {
                activity.finAppletContainer.getApiDispatcher().onPageLoaded(page)
            }
        })
    }

    fun disablePullDownRefresh() {
        pullDownRefreshEnabled = false
    }

    /** The page counts as launched, even when it shows a page of the library's own. */
    fun onLaunchPage() {
        activity.finAppletContainer.getApiDispatcher().onPageLoaded(page)
    }

    /**
     * Opens the page frame of the applet's source folder with this page's path as its query.
     */
    fun loadPage() {
        val source = activity.mAppConfig.getMiniAppSourcePath(activity)
        pageWebView.loadUrl("file://" + File(source, "page-frame.html").absolutePath + "?path=" + path)
    }
}
