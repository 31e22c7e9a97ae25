/*
 * Runs the vConsole overlay for a FinAppHomeActivity: a draggable button that, on tap, creates a
 * web view running console.js on first use and then only shows or hides it. Messages for the
 * console arrive through handleSubscribe and are passed on as JavaScript. Messages the console
 * publishes go back to the activity through the local bridge. The shown flag and navigationStyle
 * feed updateLayout, which turns tab bar, navigation bar and status bar heights into top and
 * bottom offsets for VConsoleView. The first custom_event_initLogs message also opens the console
 * once.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.content.res.Configuration
import android.view.View
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.ExtArgParser
import com.syvonix.lib.applet.modules.ext.getStatusBarHeightInPixel
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.validation.applet.AppletValidator
import com.syvonix.lib.applet.utils.AssetUtil
import com.syvonix.lib.applet.utils.StorageUtil
import org.json.JSONObject
import java.io.File

internal class VConsoleManager(private val activity: FinAppHomeActivity) {

    companion object {
        private fun getFrameworkDir(activity: FinAppHomeActivity): String {
            val finAppInfo = activity.finAppletContainer.getFinAppInfo()
            // Ends with a separator so callers can append a file name directly, as
            // hasConsoleScript and loadConsoleScript do with console.js.
            return "${StorageUtil.getFrameworkVersionDir(activity, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion).absolutePath}${File.separator}"
        }

        /**
         * True only when the applet version check passes and console.js can be found.
         */
        fun canShowConsole(activity: FinAppHomeActivity): Boolean {
            val finAppletContainer = activity.finAppletContainer
            val finAppConfig = finAppletContainer.finAppConfig
            finAppletContainer.getFinAppletStore()
            return AppletValidator.checkAppletVersion(activity, finAppConfig, activity.mFinAppInfo)
                    && hasConsoleScript(activity)
        }

        private fun hasConsoleScript(activity: FinAppHomeActivity): Boolean {
            val frameworkDir = getFrameworkDir(activity)
            // The framework directory is checked first, then the update and asset locations.
            return File("${frameworkDir}console.js").exists() || AssetUtil.existInUpdateAndAssets(activity.finAppletContainer.getFinAppInfo(), activity, "/script/console.js")
        }
    }

    /**
     * Starts GONE until showButton; a tap on the button opens the console.
     */
    private val vConsoleView = VConsoleView(activity).apply {
        visibility = View.GONE
        vConsoleBtn.setOnClickListener {
            showConsole()
        }
    }

    /**
     * Read once, on first use; later changes to the bar height are not seen.
     */
    private val navigationBarHeight: Int by lazy {
        activity.finAppletContainer.getNavigationBarHeight()
    }

    private var navigationStyle = "default"

    /**
     * Of the incoming calls, only the hideVConsole invoke and publish do anything; the rest are
     * no-ops.
     */
    private val bridge = object : IBridge {
        override fun invoke(event: String?, params: String?): String? {
            return null
        }

        override fun invoke(event: String?, params: String?, callbackId: String?) {
            if (event == "hideVConsole") hideConsole()
        }

        override fun publish(event: String?, params: String?, viewIds: String?) {
            // A null payload or the literal string undefined becomes an empty JSON object before
            // it is forwarded.
            val adaptParams = params.takeIf { it != null && it != "undefined" } ?: "{}"
            vConsoleView.vConsoleWebView?.let {
                // Published events go to the activity tagged with the console web view's id.
                activity.subscribeHandler(event, adaptParams, it.viewId, null)
            }
        }

        override fun webInvoke(event: String?, params: String?, viewIds: String?) {
        }

        override fun webPublish(param: String?, params: String?, viewIds: String?) {
        }

        override fun webCallback(param: String?, params: String?) {
        }

        override fun callback(event: String?, params: String?) {
        }

    }

    /**
     * Set only by showButton; read by restoreVisibility and used as the animated flag in
     * setNavigationStyle.
     */
    private var shown = false
    /**
     * Makes the initLogs-triggered show happen only once for each manager.
     */
    private var initLogsSent = false

    fun getView(): View = vConsoleView

    fun hideButton() {
        // The shown flag is kept, so restoreVisibility can bring the view back.
        vConsoleView.visibility = View.INVISIBLE
    }

    fun showButton() {
        shown = true
        vConsoleView.visibility = View.VISIBLE
        // Animated, so the posted step in updateTabBarOffsets clamps the button and makes it
        // visible.
        updateLayout(activity.screenOrientation(), true)
    }

    fun setNavigationStyle(style: String) {
        navigationStyle = style
        updateLayout(activity.screenOrientation(), shown)
    }

    fun onOrientationChanged(orientation: Int) {
        // Not animated, so offsets are only stored, in a posted task; the button moves in a task
        // posted after it, with the new bottom offset.
        updateLayout(orientation, false)
        vConsoleView.post { vConsoleView.updateVConsoleBtnPosition() }
    }

    // - MARK: Custom message handle
    fun handleSubscribe(event: String?, params: String?, viewIds: String?): Boolean {
        vConsoleView.vConsoleWebView?.let {
            // Returns false when the console web view does not exist yet or is not among the
            // targets.
            val viewIdArray = ExtArgParser.parseViewIds(viewIds)
            if (!viewIdArray.contains(it.viewId)) {
                return false
            }
            FLog.d("VConsoleManager", "subscribeHandler, event=$event, params=$params, viewIds=$viewIds")
            dispatchToWebView(event, params)
            // The initLogs message itself is dispatched first, then the show event follows.
            if (event == "custom_event_initLogs" && !initLogsSent) {
                initLogsSent = true
                sendShowEvent()
            }
            // True only when the console's id was the only target; with two ids including it, the
            // message is dispatched but false is returned.
            return viewIdArray.size == 1
        }
        return false
    }

    // - MARK: Show/hide
    fun restoreVisibility() {
        if (shown) {
            vConsoleView.visibility = View.VISIBLE
        }
    }

    private fun showConsole() {
        FLog.i("VConsoleManager", "show")
        vConsoleView.vConsoleBtn.visibility = View.GONE
        // On first open the web view is created, the bridge is attached and the script is loaded;
        // the show event waits for initLogs in handleSubscribe. Later opens only send show.
        if (vConsoleView.vConsoleWebView == null) {
            vConsoleView.createVConsoleWebView().setJsHandler(bridge)
            loadConsoleScript()
        } else {
            sendShowEvent()
        }
    }

    private fun loadConsoleScript() {
        FLog.d("VConsoleManager", "loadConsoleJs")
        val consoleDir = getFrameworkDir(activity)
        // The framework directory is the base URL, so the relative src "console.js" resolves to
        // the file there; a console.js only in the bundled assets is found in their script dir.
        val inAssetsOnly = !File("${consoleDir}console.js").exists() &&
                AssetUtil.readStreamFile(activity, activity.finAppletContainer.getFinAppInfo(), "script/console.js") == null
        val path = if (inAssetsOnly) "file:///android_asset/script/" else "file://${consoleDir}"
        vConsoleView.vConsoleWebView?.loadDataWithBaseURL(
            path,
            """<!DOCTYPE html><html><head><meta name="content-type" content="text/html; charset=utf-8"><meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no, viewport-fit=cover"><script charset="utf-8" src="console.js" type="text/javascript"></script></head><body></body></html>""",
            "text/html",
            "utf-8",
            null
        )
    }

    private fun hideConsole() {
        FLog.i("VConsoleManager", "hide")
        vConsoleView.vConsoleBtn.visibility = View.VISIBLE
        // The web view stays loaded and is only hidden, so reopening needs just the show event.
        vConsoleView.vConsoleWebView?.visibility = View.GONE
    }

    private fun sendShowEvent() {
        // Made visible before show is sent, so the console appears as it handles it.
        vConsoleView.vConsoleWebView?.visibility = View.VISIBLE
        val json = JSONObject().apply {
            put("method", "show")
        }
        dispatchToWebView("onVConsoleEvent", json.toString())
    }

    private fun updateLayout(orientation: Int, animated: Boolean) {
        // Fullscreen clears both offsets and uses the animated path, which also reveals the
        // button.
        if (activity.finAppletContainer.isFullscreen()) {
            vConsoleView.updateTabBarOffsets(0, 0, true)
            return
        }
        val page = activity.finAppletContainer.getCurrentPage() ?: return
        // Posted to the page, so the tab bar height is read after the page has laid out.
        page.post {
            val subtractTabBar = !page.isTabBarAtTop()
            val tabBarHeight = page.realTabBarHeight
            // A tab bar at the top pushes the button down, one at the bottom pushes it up
            val topTabBarHeight = if (subtractTabBar) 0 else tabBarHeight
            val consoleBottomOffset = if (subtractTabBar) tabBarHeight else 0
            val consoleTopOffset: Int
            // Worked examples: "custom", portrait, bottom tab bar 100, navigation bar 50, status
            // bar 60 gives top 110 and bottom 100. "default" with a top tab bar of 100 gives top
            // 100 and bottom 0. Any other style in portrait with that top bar gives max(100, 60) =
            // 100.
            when (navigationStyle) {
                "custom" -> {
                    val top = if (subtractTabBar) navigationBarHeight else topTabBarHeight
                    consoleTopOffset = if (orientation == Configuration.ORIENTATION_PORTRAIT && subtractTabBar) {
                        top + activity.getStatusBarHeightInPixel()
                    } else {
                        top
                    }
                }
                "default" -> {
                    consoleTopOffset = topTabBarHeight
                }
                else -> {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        val statusBarHeight = activity.getStatusBarHeightInPixel()
                        consoleTopOffset = (if (subtractTabBar) topTabBarHeight + statusBarHeight else topTabBarHeight)
                            .coerceAtLeast(statusBarHeight)
                    } else {
                        consoleTopOffset = topTabBarHeight
                    }
                }
            }
            vConsoleView.updateTabBarOffsets(consoleTopOffset, consoleBottomOffset, animated)
        }
    }

    private fun dispatchToWebView(event: String?, params: String?) {
        // The event is quoted but params is inserted as a raw script expression, so it must
        // already be valid JavaScript such as JSON.
        vConsoleView.vConsoleWebView?.loadJavaScript("javascript:FinChatJSBridge.subscribeHandler('$event',$params)")
    }

}
