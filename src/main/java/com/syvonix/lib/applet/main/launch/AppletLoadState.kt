/*
 * A launch state that fetches an applet's info and files through lazily made helpers, then hands
 * the applet to the container's loader. start must run first, because it starts the loader before
 * the state's onCreate and onStart. Every failure path, including the aliases and a failed sync,
 * ends in showError, which reports on the UI thread. Every success path ends in launchApplet,
 * whose block finishes loading and records whether the files were downloaded.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.appinfo.AppSyncManager
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.appinfo.AppletInfoLoader

/**
 * A launch state that gets the applet's info and files, then launches it.
 */
abstract class AppletLoadState(
    activity: FinAppHomeActivity,
    val appInfo: FinAppInfo,
    val eventCallback: FinAppletEventCallback
) : AbsFinAppletState(activity) {

    val currentAppInfo: FinAppInfo
        get() = appInfo

    /** Fetches and unpacks frameworks. */
    val frameworkManager by lazy { FrameworkManager(activity.application, finAppConfig, eventCallback) }

    /** Asks the applet server (or the host's local handler) for applet info. */
    val appletFetcher by lazy { AppletInfoLoader(activity.application, finAppConfig, storeConfig) }

    /**
     * The loader's start comes first, so the startup timing covers this state's onCreate and
     * onStart.
     */
    open fun start() {
        getLoader().start()
        onCreate()
        onStart()
    }

    /**
     * Ends the launch with an error page or dialog.
     */
    fun showError(errCode: Int, errTitle: String, errMsg: String) {
        // The report is posted to the UI thread, so this can be called from any thread.
        activity.runOnUiThread {
            // A host that keeps its own content on the loading page is shown the error in a dialog.
            val customMessage = FinAppProcessClient.appletLoadingCallback?.shouldShowCustomContent(appInfo) == true
            // If no loading callback is registered, customMessage is false and the error goes to
            // the error page rather than a dialog.
            getContainer().getReporter().reportError(Error(errCode, errTitle, errMsg), customMessage)
        }
    }

    /**
     * onFailed, handleError and handleFatalError all end the same way as showError; fatal errors
     * get no other handling.
     */
    fun onFailed(errCode: Int, errTitle: String, errMsg: String) = showError(errCode, errTitle, errMsg)

    fun handleError(errCode: Int, errTitle: String, errMsg: String) = showError(errCode, errTitle, errMsg)

    fun handleFatalError(errCode: Int, errTitle: String, errMsg: String) = showError(errCode, errTitle, errMsg)

    /**
     * Launches the applet from [info] once its files are in place.
     */
    fun launchApplet(info: FinAppInfo, applet: FinApplet) {
        // This is a plain launch (not an update, not a preload). downloaded is true when
        // applet.path differs from appInfo.appPath: "/a/2" against "/a/1" gives true, and equal
        // paths give false.
        launchApplet(info) {
            getLoader().finishLoading(false, false)
            getLoader().reportDownloadResult(applet.path != appInfo.appPath)
        }
    }

    /**
     * Makes [info] the container's info; with [saveToDB] its applet record is stored too.
     */
    fun updateAppInfo(info: FinAppInfo, saveToDB: Boolean) {
        container.updateFinAppInfo(info)
        if (saveToDB) {
            cacheApplet(info.toFinApplet())
        }
    }

    /**
     * Unpacks the applet's archive for [info], then launches it; a failure ends the launch.
     */
    fun prepareAppInfo(info: FinAppInfo) {
        // A new AppSyncManager is made on each call. Success always reports a download, because
        // the archive was just unpacked.
        AppSyncManager().syncApplet(activity, info, object : FinSimpleCallback<Any>() {
            override fun onSuccess(result: Any?) {
                launchApplet(info) {
                    getLoader().finishLoading(false, false)
                    getLoader().reportDownloadResult(true)
                }
            }

            // The title is empty, and a null error becomes an empty message.
            override fun onError(code: Int, error: String?) {
                showError(code, "", error.orEmpty())
            }
        })
    }

    /**
     * The downloaded [applet] is used once more: its count and time go to the usage store.
     */
    fun checkApplet(applet: FinApplet) {
        // The time and count are set before recordUsage runs, so the store gets the new values.
        // The usage is filed under the user id, or under an empty id when none is set.
        applet.timeLastUsed = System.currentTimeMillis()
        applet.numberUsed = applet.numberUsed + 1
        StoreManager.getInstance(activity.application).usedAppletStore.recordUsage(applet, finAppConfig.userId.orEmpty())
    }

    /**
     * A launch by QR code resolved to [appId]: the applet is known under that id from now on.
     */
    fun applyAppletId(codeId: String, appId: String?) {
        // codeId is only logged; a null appId is registered under an empty id.
        FLog.d(TAG, "applet of code $codeId is $appId")
        FinAppEnv.register(appId.orEmpty(), container.getAppContext(), activity)
    }

    fun onGroupLoaded(groupId: String?) {
        FLog.d(TAG, "group $groupId")
    }

    fun onCrtGroupLoaded(groupId: String?) {
        FLog.d(TAG, "certified group $groupId")
    }

    private companion object {
        const val TAG = "AppletLoadState"
    }
}
