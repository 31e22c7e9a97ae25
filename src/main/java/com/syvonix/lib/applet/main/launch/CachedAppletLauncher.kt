/*
 * Starts an applet from app info it already holds. After a network check it turns that info into
 * an applet and fetches the framework, unless the applet is offline web. It then launches at once
 * if packages are listed, or downloads the package first. start runs the base start before loading
 * begins.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.formatWithAppletText
import java.io.File

/**
 * Launches the applet from the app info it already holds, fetching only its framework and package.
 */
internal class CachedAppletLauncher(
        activity: FinAppHomeActivity,
        appInfo: FinAppInfo,
        finAppletEventCallback: FinAppletEventCallback
) : AppletLoadState(activity, appInfo, finAppletEventCallback) {

    override fun start() {
        super.start()
        loadCachedAppletInfo()
    }

    private fun loadCachedAppletInfo() {
        // With no network the launch ends here with error 10001, an empty title and the localized
        // message, and nothing is fetched.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            val msg = activity.getString(R.string.fin_applet_network_cannot_connect)
                .formatWithAppletText(finAppConfig.appletText)
            showError(
                10001,
                errTitle = "",
                errMsg = msg
            )
        } else {
            val applet = currentAppInfo.toFinApplet()

            // Offline web applets skip the framework fetch and go straight to preparation with an
            // empty version.
            if (finAppInfo.isOfflineWeb) {
                prepareApplet(applet, "")
            } else {
                // Framework failures go to onFailed, with the message serving as both title and
                // text.
                frameworkManager.fetchFramework(
                    applet,
                    storeConfig,
                    true,
                    onSuccess = { finFrameworkInfo -> prepareApplet(applet, finFrameworkInfo.version) },
                    onFailure = { errMsg, errCode -> onFailed(errCode, errMsg, errMsg) }
                )
            }
        }
    }

    private fun prepareApplet(applet: FinApplet, frameworkVersion: String) {
        // Offline web applets always get version 0.0.0 and others get the fetched version, which
        // is then copied onto the applet as well.
        if (currentAppInfo.isOfflineWeb) {
            currentAppInfo.frameworkVersion = "0.0.0"
        } else {
            currentAppInfo.frameworkVersion = frameworkVersion
        }
        applet.frameworkVersion = currentAppInfo.frameworkVersion

        // Without packages the applet has to be downloaded first
        if (currentAppInfo.packages.isNullOrEmpty()) {
            FinAppletEventCallback.send(eventCallback, "download_applet_start", true)
            // The download receives the version as it was passed in, not the stored one. On
            // success the file path is recorded and the info is saved to the database before
            // preparing and caching. A null error message becomes an empty string.
            dataStore.downloadApplet(false, applet, frameworkVersion, object : FinSimpleCallback<File>() {
                override fun onSuccess(result: File) {
                    eventCallback.send("download_applet_done", true, mapOf("packageSize" to result.length()))
                    applet.path = result.absolutePath
                    checkApplet(applet)
                    currentAppInfo.appPath = applet.path
                    updateAppInfo(currentAppInfo, saveToDB = true)
                    prepareAppInfo(currentAppInfo)
                    cacheApplet(applet)
                }

                override fun onError(code: Int, msg: String?) {
                    onFailed(code, msg ?: "", msg ?: "")
                }
            })
        } else {
            // When packages are already listed there is no download: the info is saved and the
            // applet is launched directly.
            updateAppInfo(currentAppInfo, saveToDB = true)
            launchApplet(currentAppInfo, applet)
            cacheApplet(applet)
        }
    }
}
