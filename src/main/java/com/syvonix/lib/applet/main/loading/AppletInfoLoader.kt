/*
 * Launches an applet from a record already stored locally. It first copies the record's fields
 * onto the launch FinAppInfo. If the applet is offline web, or its framework version is already
 * unzipped for this store, the page starts at once. Otherwise the framework is downloaded first:
 * success starts the page, and failure shows a localized error built from ApiError. The local
 * record is cached in every case, once the launch path has been chosen.
 */
package com.syvonix.lib.applet.main.loading

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.main.launch.AppletLoadState
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.utils.StorageUtil

internal class AppletInfoLoader(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    private val local: FinApplet,
    finAppletEventCallback: FinAppletEventCallback
) : AppletLoadState(activity, appInfo, finAppletEventCallback) {

    override fun onCreate() {
        super.onCreate()
        loadApplet()
    }

    private fun loadApplet() {
        copyAppletInfo()
        // requestType flows the other way here, from appInfo into the local record, so the cached
        // copy keeps the current request type.
        local.requestType = appInfo.requestType

        if (appInfo.isOfflineWeb) {
            startAppletPage(appInfo)
        } else if (StorageUtil.isFrameworkUnzipped(activity, container.getStoreName(), local.frameworkVersion.orEmpty())) {
            startAppletPage(appInfo)
        } else {
            frameworkManager.fetchFramework(
                local,
                storeConfig,
                false,
                appInfo.extraData,
                { frameworkInfo ->
                    appInfo.frameworkVersion = frameworkInfo.version
                    // Replaces the frameworkVersion copied from the local record with the version
                    // actually fetched, before launching.
                    startAppletPage(appInfo)
                },
                { failureInfo, code ->
                    ApiError.withError(failureInfo, code).let { apiError ->
                        showError(
                            apiError.getErrorLocalCode(activity),
                            apiError.getErrorTitle(activity),
                            apiError.getErrorMsg(activity)
                        )
                    }
                }
            )
        }

        // fetchFramework reports through callbacks, so this cache call can run before the download
        // finishes or fails.
        cacheApplet(local)
    }

    /**
     * Overwrites identity, display, version, package and URL fields in appInfo with the local
     * record's values; it must run before launchApplet reads appInfo.
     */
    private fun copyAppletInfo() {
        appInfo.appId = local.id
        appInfo.codeId = local.codeId
        appInfo.appType = local.appletType
        appInfo.userId = local.developer
        appInfo.developerStatus = local.developerStatus
        appInfo.appPath = local.path

        appInfo.appAvatar = local.icon
        appInfo.appDescription = local.description
        appInfo.coreDescription = local.coreDescription
        appInfo.appTitle = local.name
        appInfo.appThumbnail = local.thumbnail

        appInfo.appVersion = local.version
        appInfo.appVersionDescription = local.versionDescription
        appInfo.sequence = local.sequence
        appInfo.grayVersion = local.inGrayRelease
        appInfo.groupId = local.groupId
        appInfo.groupName = local.groupName
        appInfo.info = local.info
        appInfo.frameworkVersion = local.frameworkVersion
        appInfo.createdBy = local.createdBy
        appInfo.createdTime = local.createdTime
        appInfo.md5 = local.fileMd5
        appInfo.packages = local.packages
        appInfo.wechatLoginInfo = local.wechatLoginInfo

        appInfo.appTag = local.appTag
        appInfo.privacySettingType = local.privacySettingType
        appInfo.projectType = local.projectType

        appInfo.packageConfig = local.packageConfig
        appInfo.ftpkgSha256 = local.ftpkgSha256
        appInfo.ftpkgUrl = local.ftpkgUrl
        appInfo.preFetchUrl = local.preFetchUrl
        appInfo.backgroundFetchUrl = local.backgroundFetchUrl
    }

    private fun startAppletPage(info: FinAppInfo) {
        // The block runs when launchApplet calls back; it ends the loading phase and reports the
        // download result.
        launchApplet(info) {
            loader.finishLoading(false, false)
            loader.reportDownloadResult(false)
        }
    }
}
