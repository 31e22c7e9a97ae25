/*
 * Keeps the applet's page stack, top page last, and applies route events to it by adding and
 * removing AppletPage views in the container's page container, telling listeners as pages are
 * hidden and shown. The page opened by appLaunch or reLaunch is remembered, so its load ends the
 * launch once through FinAppletContainer.onFirstPageShown.
 */
package com.syvonix.lib.applet.main

import android.app.AlertDialog
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.page.AppletPage
import org.json.JSONObject

/**
 * Opens the applet's pages for the route events (appLaunch, reLaunch, navigateTo, navigateBack,
 * redirectTo, switchTab) and keeps the page stack.
 */
class AppletApiDispatcher(private val container: FinAppletContainer) {

    /** Told when pages of the applet are shown and hidden. */
    interface LifecycleListener {
        fun onPageShow(page: AppletPage)

        fun onPageChanged(page: AppletPage, topPage: AppletPage)

        fun onPageHide(page: AppletPage)
    }

    private val pages = mutableListOf<AppletPage>()
    private val lifecycleListeners = mutableListOf<LifecycleListener>()
    private var launchPage: AppletPage? = null
    /**
     * Cleared when the launch page loads in onPageLoaded, or by FinAppletContainer.onLaunchFailed
     * when the launch fails.
     */
    private var starting = false

    fun addLifecycleListener(listener: LifecycleListener) {
        lifecycleListeners.add(listener)
    }

    fun setStarting(starting: Boolean) {
        this.starting = starting
    }

    fun isStarting() = starting

    fun getCurrentPage(): AppletPage? = pages.lastOrNull()

    fun getPage(pageId: Int): AppletPage? = pages.firstOrNull { it.pageId == pageId }

    /** Whether [page] is the page the applet launched with. */
    fun isLaunchPage(page: AppletPage?): Boolean = page != null && page === launchPage

    /**
     * A page path as the pages are stored: no leading "/" and ending in ".html", query kept.
     */
    fun resolveUrl(url: String): String {
        val path = url.removePrefix("/")
        val query = path.substringAfter('?', "")
        // For example "/pages/index?id=3" gives path "pages/index?id=3", query "id=3" and page
        // "pages/index.html", so the result is "pages/index.html?id=3"; a path already ending in
        // ".html" is kept as it is.
        val page = path.substringBefore('?').let { if (it.isEmpty() || it.endsWith(".html")) it else "$it.html" }
        return if (query.isEmpty()) page else "$page?$query"
    }

    fun dispatch(callback: ICallback, name: String?, params: String?, pageId: Int): Boolean =
        dispatch(name, params, false, callback, pageId)

    /**
     * Runs the route event [name]; true when a page is opening, which the route queue then waits
     * for.
     */
    fun dispatch(name: String?, params: String?, reload: Boolean, callback: ICallback, pageId: Int): Boolean {
        // A null params is read as an empty object and a missing url as an empty string; malformed
        // params JSON makes the JSONObject constructor throw JSONException out of dispatch.
        val url = resolveUrl(JSONObject(params ?: "{}").optString("url"))
        when (name) {
            "appLaunch", "reLaunch" -> {
                pages.forEach { container.pageContainer.removeView(it) }
                pages.clear()
                launchPage = open(url, name)
            }
            "navigateTo" -> open(url, name)
            "redirectTo", "switchTab" -> {
                // The top page is replaced instead of stacked; on an empty stack nothing is
                // removed and the page just opens.
                pages.removeLastOrNull()?.let { container.pageContainer.removeView(it) }
                open(url, name)
            }
            "navigateBack" -> {
                // When the top page set an unload message the user confirms first: OK goes back,
                // cancel fails the call with "cancel", and the dialog cannot be dismissed
                // otherwise.
                val message = pages.lastOrNull()?.alertBeforeUnloadMessage
                if (message == null) {
                    navigateBack(params, callback)
                } else {
                    AlertDialog.Builder(container.activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok) { _, _ -> navigateBack(params, callback) }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> callback.onFail(apiFail(name, "cancel")) }
                        .show()
                }
                // Returns here because navigateBack or the dialog answers the callback, so the
                // shared success answer below must not run as well.
                return true
            }
            else -> return false
        }
        // Reached by appLaunch, reLaunch, navigateTo, redirectTo and switchTab; navigateTo, for
        // example, answers {"errMsg":"navigateTo:ok"}.
        callback.onSuccess(JSONObject().put("errMsg", "$name:ok"))
        return true
    }

    /** Closes the top pages that [params]' delta names; the page shown again opens as navigateBack. */
    private fun navigateBack(params: String?, callback: ICallback) {
        val delta = JSONObject(params ?: "{}").optInt("delta", 1).coerceAtLeast(1)
        // The bottom page is never closed: with 3 pages and delta 5, closing is min(5, 2) = 2,
        // leaving one page; delta 0 or below counts as 1, and an empty stack gives -1, so nothing
        // is closed.
        val closing = minOf(delta, pages.size - 1)
        repeat(closing) {
            container.pageContainer.removeView(pages.removeAt(pages.size - 1))
        }
        if (closing > 0) pages.last().pageCore.openType = "navigateBack"
        callback.onSuccess(JSONObject().put("errMsg", "navigateBack:ok"))
    }

    private fun open(url: String, openType: String): AppletPage {
        val page = AppletPage(container.activity, url)
        page.pageCore.openType = openType
        pages.lastOrNull()?.let { top -> lifecycleListeners.forEach { it.onPageHide(top) } }
        pages.add(page)
        lifecycleListeners.forEach { it.onPageShow(page) }
        container.pageContainer.addView(page)
        page.load()
        return page
    }

    /**
     * The page at [url] has loaded: the route queue moves on, and the first page ends the launch.
     */
    fun onPageLoaded(page: AppletPage) {
        // Cancelling by page.url releases the route queue's wait for this page; starting is
        // cleared before onFirstPageShown, so the launch ends at most once.
        container.getEventQueueManager().cancel(page.url)
        if (starting && page === launchPage) {
            starting = false
            container.onFirstPageShown(page)
        }
    }
}
