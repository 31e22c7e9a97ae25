/*
 * Final loading stage that brings up the first page. It hides the loading and failure layouts
 * unless a loading callback asks to show custom content. Without a local service, it dispatches
 * appLaunch, launches the first page and sends onActive over AIDL. With a local service,
 * reLaunchMode and the start parameters decide between a reLaunch and a plain hot_start report.
 * eventQueue.startParams keeps a deep copy of the last applied parameters, and shouldRelaunch
 * compares the new ones against it.
 */
package com.syvonix.lib.applet.main.loading

import android.view.View
import com.google.gson.JsonObject
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest.ReLaunchMode
import org.json.JSONObject

internal class PageLoadStage(
    activity: FinAppHomeActivity,
    private val isLocalService: Boolean
) : BaseLoadStage(activity) {

    override fun onCreate() {
        super.onCreate()
        startPage()
    }

    private fun startPage() {
        val appletLoadingCallback = FinAppProcessClient.appletLoadingCallback
        if (appletLoadingCallback == null ||
            !appletLoadingCallback.shouldShowCustomContent(finAppInfo)
        ) {
            hideLoadingLayout()
            hideFailureLayout()
        }
        if (isLocalService) {
            // Here no first page is launched directly; notifyServiceReady picks between
            // dispatching reLaunch and only reporting the start.
            notifyServiceReady()
        } else {
            launchAppPage()
            activity.invokeAidlServerApi("onActive") { it.onActive(finAppInfo.appId) }
        }
    }

    private fun launchAppPage() {
        // With start params, a deep copy is saved and buildLaunchParams dispatches appLaunch to
        // the requested page. Without them, saved params are cleared, appLaunch targets rootPath,
        // and args stays null.
        val args = finAppInfo.startParams?.also {
            eventQueue.startParams = it.deepCopy()
        }?.let {
            buildLaunchParams(false)
        } ?: let {
            eventQueue.startParams = null
            dispatchLaunch("appLaunch", appConfig.rootPath)
            null
        }
        loader.launchFirstPage(args?.toString(), false)
    }

    private fun notifyServiceReady() {
        // Saves a copy of the current params, dispatches reLaunch and notifies the service only
        // when the built JSON has at least one key.
        fun onReady() {
            eventQueue.startParams = finAppInfo.startParams?.deepCopy()
            val params = buildLaunchParams(true)
            if (params.entrySet().size > 0) {
                loader.notifyServiceSubscribeHandler("onServiceReadyDone", params.toString(), 0)
            }
        }

        val dispatcher = container.getApiDispatcher()
        // With no current page and a non-game applet, the ready path always runs; otherwise
        // reLaunchMode decides.
        if (dispatcher?.getCurrentPage() == null && !eventQueue.isGame) {
            onReady()
        } else {
            if (shouldRelaunch()) {
                onReady()
            } else {
                reportStartResult(null)
            }
        }
    }

    /**
     * @return 是否需要执行 relaunch
     */
    private fun shouldRelaunch(): Boolean {
        val launchParams = finAppInfo.startParams

        // valueOf throws IllegalArgumentException for a name that is not a ReLaunchMode constant.
        // Example for ONLY_PARAMS_DIFF: pageURL "a" and launchParams "x=1" with the same
        // referrerInfo as the saved params give false; changing either string gives true.
        return when (ReLaunchMode.valueOf(finAppInfo.reLaunchMode)) {
            ReLaunchMode.PARAMS_EXIST -> {
                when {
                    launchParams == null -> {
                        false
                    }

                    launchParams.pageURL.isNullOrBlank() &&
                            launchParams.launchParams.isNullOrBlank() &&
                            launchParams.referrerInfo.isEmpty() -> {

                        false
                    }

                    else -> true
                }
            }

            ReLaunchMode.ONLY_PARAMS_DIFF -> {
                when {
                    launchParams == null -> {
                        false
                    }

                    launchParams.pageURL.isNullOrBlank() &&
                            launchParams.launchParams.isNullOrBlank() &&
                            launchParams.referrerInfo.isEmpty() -> {

                        false
                    }

                    else -> {
                        val previousParams = eventQueue.startParams
                        previousParams == null ||
                                launchParams.pageURL != previousParams.pageURL ||
                                launchParams.launchParams != previousParams.launchParams ||
                                launchParams.referrerInfo != previousParams.referrerInfo
                    }
                }
            }

            ReLaunchMode.ALWAYS -> {
                true
            }

            ReLaunchMode.NEVER -> {
                false
            }
        }
    }

    /**
     * Path example: pageURL "/pages/index" becomes "pages/index", then "pages/index.html", and
     * "path" is set to "pages/index". A blank pageURL uses rootPath, adds no "path" key and leaves
     * showBackToHomePage unchanged.
     */
    private fun buildLaunchParams(isForceWebviewReplace: Boolean): JsonObject {
        val launchParams = finAppInfo.startParams
        val pageURL = launchParams?.pageURL
        val appLaunchParams = JsonObject()
        val path = if (pageURL.isNullOrBlank()) {
            appConfig.rootPath
        } else {
            pageURL.let {
                if (it.startsWith("/")) {
                    it.substring(1)
                } else {
                    it
                }
            }.let {
                if (!it.endsWith(".html")) {
                    "$it.html"
                } else {
                    it
                }
            }.also {
                appLaunchParams.addProperty("path", it.removeSuffix(".html"))
                appConfig.showBackToHomePage = !appConfig.isRootPath(it)
            }
        }
        val query = launchParams?.launchParams
        val startPage = "$path${if (query == null) "" else "?$query"}"
        if (isForceWebviewReplace) {
            dispatchLaunch("reLaunch", startPage)
        } else {
            dispatchLaunch("appLaunch", startPage)
        }

        if (!query.isNullOrBlank()) {
            appLaunchParams.add(
                "query",
                JsonObject().apply {
                    // Parts without "=" or starting with "=" are dropped, and only the text
                    // between the first and second "=" becomes the value: "a=1&b&=2&c=3=4" gives
                    // {a:"1", c:"3"}.
                    query.split("&").filter {
                        it.indexOf("=") > 0
                    }.forEach {
                        it.split("=").toTypedArray().let { arr ->
                            addProperty(arr[0], arr[1])
                        }
                    }
                }
            )
        }

        launchParams?.referrerInfo?.let { referrerInfo ->

            appLaunchParams.add("referrerInfo", referrerInfo)
        }

        return appLaunchParams
    }

    private fun dispatchLaunch(event: String, url: String) {
        container.dispatchEvent(event, JSONObject().put("url", url).toString(), true, null)
    }

    /**
     * Clears the navigator's starting flag. It then reports the current page's error if its
     * pageCore has one, and otherwise a hot_start event carrying the given error or an empty
     * string.
     */
    private fun reportStartResult(error: String?) {
        navigator?.setStarting(false)
        val pageCore = container.getApiDispatcher()?.getCurrentPage()?.pageCore
        val pageError = pageCore?.error
        if (pageCore == null || pageError == null) {
            eventManager.reportStart("hot_start", error ?: "")
        } else {
            eventManager.reportPageError(pageCore, pageError)
        }
    }

    private fun hideFailureLayout() {
        loadingPage.failureLayout.visibility = View.GONE
    }

    private fun hideLoadingLayout() {
        loadingPage.loadingLayout.visibility = View.GONE
    }
}
