/*
 * Wraps one applet page as a full-size frame around its PageView and routes page-level requests to
 * the right place. Loading and the loading toast go to the PageView, native component tasks go to
 * a NativeViewContainer, fullscreen goes to the hosting activity's window, and the more menu is an
 * overlay added on first use. The page id is read through to the web view's id, so it always
 * matches the PageView's. The unload alert message can be set or cleared only through
 * enableAlertBeforeUnload and disableAlertBeforeUnload.
 */
package com.syvonix.lib.applet.page

import android.graphics.Bitmap
import android.view.WindowManager
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.ext.captureBitmap
import com.syvonix.lib.applet.page.nativeview.NativeViewContainer
import com.syvonix.lib.applet.page.view.moremenu.MoreMenu
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper

/**
 * One page of the applet's page stack; its [pageCore] shows the page at [url].
 */
class AppletPage(val activity: FinAppHomeActivity, val url: String) : FrameLayout(activity) {

    /**
     * Built before the init block below runs, so it exists when it is added as the frame's first
     * child.
     */
    val pageCore = PageView(activity, this, url)

    /**
     * Read from the web view each time rather than stored, so it always equals
     * PageView.pageCoreId.
     */
    val pageId: Int
        get() = pageCore.pageWebView.viewId

    /** The page this one was opened from; empty for the first page. */
    var referrer: PageReferrerInfo? = null

    init {
        addView(pageCore, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** The app's config, app.json included. */
    val appConfig get() = activity.mAppConfig

    /** Height in px of the page's tab bar; this page shows none. */
    val realTabBarHeight: Int
        get() = 0

    fun isTabBarAtTop(): Boolean = appConfig.isTopTabBar

    /** The message the user is asked to confirm before leaving this page, or null. */
    var alertBeforeUnloadMessage: String? = null
        private set

    /**
     * Delegates to PageView.loadPackages, which answers on the package manager's threads, so this
     * returns before the page has loaded.
     */
    fun load() = pageCore.loadPackages()

    /** Hides the page's loading toast, as the applet's hideLoading does. */
    fun hideLoading() = pageCore.toastView.hide("hideLoading", "{}")

    fun enableAlertBeforeUnload(message: String) {
        alertBeforeUnloadMessage = message
    }

    fun disableAlertBeforeUnload() {
        alertBeforeUnloadMessage = null
    }

    /**
     * Drops the query and then a trailing .html, so "pages/index/index.html?id=3" gives
     * "pages/index/index". A url without '?' is kept whole before the suffix is removed.
     */
    fun getPagePath(): String = url.substringBefore('?').removeSuffix(".html")

    /** The navigation bar title that app.json gives the page at [path]. */
    fun getNavigationBarTitleByPath(path: String): String = activity.mAppConfig.getNavigationBarTitle(path)

    /** The native components shown on this page. */
    val nativeViews = NativeViewContainer(this)

    /**
     * All three kinds of task go to the same NativeViewContainer.invokeTask, so the page makes no
     * difference between them.
     */
    fun invokeNativeViewTask(params: String, callback: ICallback?) = nativeViews.invokeTask(params, callback)

    fun invokeLivePusherTask(params: String, callback: ICallback?) = nativeViews.invokeTask(params, callback)

    fun invokeLivePlayerTask(params: String, callback: ICallback?) = nativeViews.invokeTask(params, callback)

    /** A fullscreen video takes the window, the status bar too when [hideStatusBar]. */
    fun setFullscreen(fullscreen: Boolean, hideStatusBar: Boolean) {
        // FLAG_FULLSCREEN is set only when both arguments are true. Leaving fullscreen, or keeping
        // the status bar, clears the flag.
        if (fullscreen && hideStatusBar) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    fun updateLayout() = requestLayout()

    fun refreshViews() = invalidate()

    /** A picture of this page as shown; with [fillColor], transparent parts come out white. */
    fun captureBitmap(fillColor: Boolean): Bitmap = captureBitmap(this, fillColor)

    /**
     * Created on first use and added as the page's last child, after pageCore, so it draws over
     * the page content.
     */
    private val defaultMoreMenu by lazy { MoreMenu.create(activity).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) } }

    /** Opens the default more menu over the page with its items as they now stand, or closes it when it is open. */
    fun toggleDefaultMoreMenu() = if (defaultMoreMenu.visibility == VISIBLE) {
        defaultMoreMenu.dismiss()
    } else {
        // The default items are added on every open, so the menu shows the current state each
        // time.
        MoreMenuHelper.addDefaultItems(activity, defaultMoreMenu)
        defaultMoreMenu.show()
    }
}
