/*
 * Marks a successful applet launch. Building the object runs onCreate at once. It sets the loader
 * status to success without reporting it, fires the open callback, records a start event, removes
 * the loading page and closes the startup timer, in that order. finAppInfo, loader, eventQueue,
 * container and root are not declared here and come from AbsFinAppletState.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.common.eventRecorder

class AppletLaunchPresenter(
    activity: FinAppHomeActivity,
    private val startType: String,
    private val pagePath: String
) : AbsFinAppletState(activity) {

    /**
     * The state does all its work on construction, so callers never call onCreate themselves.
     */
    init {
        onCreate()
    }

    override fun onCreate() {
        super.onCreate()
        eventQueue.onShown()
        loader.setStatus("success", report = false)
        notifyAppletOpen()
        recordLoadEvent()
        // The container is removed when there is no loading callback or it declines custom
        // content; with custom content it is removed only when container.isFirstPageShown() is true.
        var hasCustomContent = false
        // A null appletLoadingCallback leaves hasCustomContent false.
        FinAppProcessClient.appletLoadingCallback?.let {
            if (it.shouldShowCustomContent(finAppInfo)) {
                hasCustomContent = true
            }
        }
        if (!hasCustomContent) {
            removeAppletContainer()
        } else {
            if (container.isFirstPageShown()) {
                removeAppletContainer()
            }
        }
        // Startup ends only when the timer has a start entry for this app id and type and the
        // loader reports it has ended; otherwise nothing is sent.
        loader.getStartupTimer().startOf(finAppInfo.appId, finAppInfo.appType)?.let {
            if (loader.hasEnded()) {
                eventManager.endStartup(finAppInfo, it, loader.getStatus())
            }
        }
    }

    private fun notifyAppletOpen() {
        // Only the exact startType "cold_start" triggers the open callback; other start types, or
        // a null callback, skip it.
        if (startType == "cold_start") {
            FinAppProcessClient.appletOpenCallback?.onAppletOpen(
                activity,
                finAppInfo.appId,
                finAppInfo
            )
        }
    }

    private fun recordLoadEvent() {
        // Null string fields are sent as empty strings. The arguments are positional, so their
        // order must keep matching onAppletStart.
        eventRecorder.onAppletStart(
            finAppInfo.appId ?: "",
            finAppInfo.appVersion ?: "",
            finAppInfo.sequence,
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion ?: "",
            finAppInfo.groupId ?: "",
            finAppInfo.finStoreConfig.apiServer,
            eventQueue.getScene(), "",
            System.currentTimeMillis(), startType, pagePath
        )
    }

    private fun removeAppletContainer() {
        root.removeView(activity.finAppletContainer.getLoadingPage())
    }
}
