/*
 * Launches an applet whose details must first be requested by code. After a network check it asks
 * appletFetcher for the applet, copies the reply into finAppInfo and stores it. It then fetches
 * the framework unless the applet is offline web, and finally downloads the package or launches
 * directly. Every stage writes to the shared finAppInfo, and callbacks chain the stages so that
 * each runs only after the one before has succeeded.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.firstNotEmpty
import com.syvonix.lib.applet.modules.ext.formatWithAppletText
import java.io.File

/**
 * Requests the applet info, then its framework and package, and launches the applet.
 */
internal class RemoteAppletLauncher(
        activity: FinAppHomeActivity,
        appInfo: FinAppInfo,
        finAppletEventCallback: FinAppletEventCallback
) : AppletLoadState(activity, appInfo, finAppletEventCallback) {

    override fun start() {
        super.start()
        loadAppletInfo()
    }

    private fun loadAppletInfo() {
        // With no network the launch ends here with error 10001, an empty title and the localized
        // message.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            val msg = activity.getString(R.string.fin_applet_network_cannot_connect)
                .formatWithAppletText(finAppConfig.appletText)
            showError(
                10001,
                errTitle = "",
                errMsg = msg
            )
        } else {
            // Null ids become empty strings. firstNotEmpty chooses the id that is written back now
            // and later used as a fallback when the reply carries no id.
            val originAppId = finAppInfo.appId ?: ""
            val codeId = finAppInfo.codeId ?: ""
            var finalAppId = firstNotEmpty(originAppId, codeId)
            finAppInfo.appId = finalAppId
            val appType = finAppInfo.appType ?: ""
            val cryptKey = finAppInfo.cryptInfo ?: ""
            FinAppletEventCallback.send(eventCallback, "get_applet_info_start", true)

            // The request is keyed by code id, sequence, app type and crypt info. Errors are
            // turned into a localized code, title and message for showError.
            appletFetcher.requestAppletByCode(
                codeId = codeId,
                codeVersion = finAppInfo.sequence,
                appType = appType,
                mopQrCodeSign = cryptKey,
                null,
                onSuccess = { applet ->
                    FinAppletEventCallback.send(eventCallback, "get_applet_info_done", true)
                    if (applet.id.isNullOrBlank()) {
                        // A blank id in the reply falls back to the id chosen before the request,
                        // so finAppInfo.appId is set from one or the other either way.
                        applet.id = finalAppId
                    }
                    finalAppId = applet.id
                    finAppInfo.appId = finalAppId
                    finAppInfo.codeId = firstNotEmpty(applet.codeId, codeId)
                    finAppInfo.appType = applet.appletType
                    finAppInfo.userId = applet.developer
                    finAppInfo.developerStatus = applet.developerStatus
                    finAppInfo.appAvatar = applet.icon
                    finAppInfo.appDescription = applet.description
                    finAppInfo.coreDescription = applet.coreDescription
                    finAppInfo.appTitle = applet.name
                    finAppInfo.appThumbnail = applet.thumbnail
                    finAppInfo.appVersion = applet.version
                    finAppInfo.appVersionDescription = applet.versionDescription
                    finAppInfo.sequence = applet.sequence
                    finAppInfo.grayVersion = applet.inGrayRelease
                    finAppInfo.groupId = applet.groupId
                    finAppInfo.groupName = applet.groupName
                    finAppInfo.info = applet.info
                    finAppInfo.frameworkVersion = applet.frameworkVersion
                    finAppInfo.createdBy = applet.createdBy
                    finAppInfo.createdTime = applet.createdTime
                    finAppInfo.md5 = applet.fileMd5
                    finAppInfo.packages = applet.packages
                    finAppInfo.wechatLoginInfo = applet.wechatLoginInfo
                    finAppInfo.appTag = applet.appTag
                    finAppInfo.privacySettingType = applet.privacySettingType
                    finAppInfo.projectType = applet.projectType
                    finAppInfo.packageConfig = applet.packageConfig
                    finAppInfo.ftpkgUrl = applet.ftpkgUrl
                    finAppInfo.ftpkgSha256 = applet.ftpkgSha256
                    finAppInfo.preFetchUrl = applet.preFetchUrl
                    finAppInfo.backgroundFetchUrl = applet.backgroundFetchUrl
                    finAppInfo.debugInfo = applet.debugInfo
                    if (originAppId.isBlank()) {
                        // The code id is linked to the resolved id only when the caller gave no
                        // app id. The info is saved afterwards in every case.
                        applyAppletId(codeId, finalAppId)
                    }

                    updateAppInfo(finAppInfo, true)

                    if (finAppInfo.isOfflineWeb) {
                        // Offline web applets skip both the framework fetch and the group loading
                        // below.
                        prepareApplet(applet, "")
                    } else {
                        // Framework failures here go to showError rather than onFailed, with the
                        // message used as both title and text.
                        frameworkManager.fetchFramework(
                            applet,
                            storeConfig,
                            true,
                            onSuccess = { finFrameworkInfo -> prepareApplet(applet, finFrameworkInfo.version) },
                            onFailure = { errMsg, errCode -> showError(errCode, errMsg, errMsg) }
                        )

                        // Group loading starts right after fetchFramework returns, not from its
                        // success callback. isNeedCrt decides between onCrtGroupLoaded and
                        // onGroupLoaded, and both receive the group id.
                        if (applet.isNeedCrt) {
                            onCrtGroupLoaded(applet.groupId)
                        } else {
                            onGroupLoaded(applet.groupId)
                        }
                    }
                },
                onError = { error -> showError(error.getErrorLocalCode(activity), error.getErrorTitle(activity), error.getErrorMsg(activity)) }
            )
        }
    }

    private fun prepareApplet(applet: FinApplet, frameworkVersion: String) {
        // The version becomes 0.0.0 for offline web applets and the fetched version otherwise, and
        // it is then copied onto the applet.
        if (finAppInfo.isOfflineWeb) {
            finAppInfo.frameworkVersion = "0.0.0"
        } else {
            finAppInfo.frameworkVersion = frameworkVersion
        }
        applet.frameworkVersion = finAppInfo.frameworkVersion

        // Without packages the applet has to be downloaded first
        if (finAppInfo.packages.isNullOrEmpty()) {
            FinAppletEventCallback.send(eventCallback, "download_applet_start", true)
            // The download is given the stored version. On success the info is updated without a
            // database save, because it was already saved after the info request; it is then
            // prepared and cached.
            dataStore.downloadApplet(false, applet, finAppInfo.frameworkVersion, object : FinSimpleCallback<File>() {
                override fun onSuccess(result: File) {
                    eventCallback.send("download_applet_done", true, mapOf("packageSize" to result.length()))
                    applet.path = result.absolutePath
                    checkApplet(applet)
                    finAppInfo.appPath = applet.path
                    updateAppInfo(finAppInfo, saveToDB = false)
                    prepareAppInfo(finAppInfo)
                    cacheApplet(applet)
                }

                override fun onError(code: Int, msg: String?) {
                    // A null message becomes an empty string for both the title and the text.
                    onFailed(code, msg ?: "", msg ?: "")
                }
            })
        } else {
            // When packages are listed the applet launches at once and is then cached, with no
            // further update of the info.
            launchApplet(finAppInfo, applet)
            cacheApplet(applet)
        }
    }
}
