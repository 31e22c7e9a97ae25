package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error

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

    /** Fetches and unpacks frameworks; also named api and frameworkLoader by the states. */
    val frameworkManager by lazy { FrameworkManager(activity.application, finAppConfig, eventCallback) }

    val api: FrameworkManager
        get() = frameworkManager

    val frameworkLoader: FrameworkManager
        get() = frameworkManager

    open fun start() {
        getLoader().start()
        onCreate()
        onStart()
    }

    /**
     * Ends the launch with an error page or dialog.
     */
    fun showError(errCode: Int, errTitle: String, errMsg: String) {
        activity.runOnUiThread {
            // A host that keeps its own content on the loading page is shown the error in a dialog.
            val customMessage = FinAppProcessClient.appletLoadingCallback?.shouldShowCustomContent(appInfo) == true
            getContainer().getReporter().reportError(Error(errCode, errTitle, errMsg), customMessage)
        }
    }

    fun onFailed(errCode: Int, errTitle: String, errMsg: String) = showError(errCode, errTitle, errMsg)

    fun handleError(errCode: Int, errTitle: String, errMsg: String) = showError(errCode, errTitle, errMsg)

    fun handleFatalError(errCode: Int, errTitle: String, errMsg: String) = showError(errCode, errTitle, errMsg)

    /**
     * Launches the applet from [info] once its files are in place.
     */
    fun launchApplet(info: FinAppInfo, applet: FinApplet) {
        launchApplet(info) {
            getLoader().finishLoading(false, false)
            getLoader().reportDownloadResult(applet.path != appInfo.appPath)
        }
    }
}
