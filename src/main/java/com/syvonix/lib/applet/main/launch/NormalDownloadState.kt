/*
 * Runs the regular applet launch: after a connectivity check it builds a ParallelAppletGetter with
 * an applet-info task, a package download task and, unless a cached unzipped framework is found, a
 * framework fetch task, then starts it. The info task copies the server's applet record into
 * appInfo before its success callback fires, so later steps read the refreshed fields. When the
 * getter finishes, the listener sets the framework version and package path on appInfo, then
 * launches directly or caches and prepares. Failures go to handleFatalError for info, framework
 * and network problems, and to handleError for download problems.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.main.isPreview
import com.syvonix.lib.applet.main.load.LoadResult
import com.syvonix.lib.applet.main.load.ParallelAppletGetter
import com.syvonix.lib.applet.main.load.ParallelAppletGetter.AppletDownloadCallback
import com.syvonix.lib.applet.main.load.ParallelAppletGetter.AppletDownloadTask
import com.syvonix.lib.applet.main.load.ParallelAppletGetter.AppletInfoTask
import com.syvonix.lib.applet.main.load.ParallelAppletGetter.AppletStats
import com.syvonix.lib.applet.main.load.ParallelAppletGetter.FrameworkCallback
import com.syvonix.lib.applet.main.load.ParallelAppletGetter.FrameworkInfoTask
import com.syvonix.lib.applet.main.load.ParallelAppletGetter.ParallelGetListener
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.formatWithAppletText
import com.syvonix.lib.applet.modules.ext.firstNotEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * 小程序正常启动流程
 */
class NormalDownloadState(activity: FinAppHomeActivity, appInfo: FinAppInfo, finAppletEventCallback: FinAppletEventCallback)
    : AppletLoadState(activity, appInfo, finAppletEventCallback) {

    companion object {

        private const val TAG = "NormalDownloadState"
    }

    /**
     * Entry point of the launch, called from onStart. It returns early when offline and otherwise
     * builds the loader, decides on a framework source and then starts the loader.
     */
    private fun loadApplet() {
        // With no network connection it reports fatal code 10001 with the network message
        // (formatted with the configured applet text) and builds no tasks.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            val msg = activity.getString(R.string.fin_applet_network_cannot_connect)
            handleFatalError(10001, "",
                    formatWithAppletText(msg, finAppConfig.appletText))
            return
        }

        // Null identifiers are passed to the request as empty strings.
        val appId = appInfo.appId ?: ""
        val appType = appInfo.appType ?: ""
        val sequence = appInfo.sequence
        val grayAppVersions = appInfo.grayAppletVersionConfigs

        val loader = ParallelAppletGetter()
                .setAppletInfoTask(object : AppletInfoTask<FinApplet, ApiError>() {
                    override fun fetchAppletInfo(onSuccess: (FinApplet) -> Unit, onFailure: (ApiError) -> Unit) {
                        eventCallback.recordEvent("get_applet_info_start", shouldInterrupt = true)
                        // The first argument is true only when appInfo.requestType equals the name
                        // of IFinAppletRequest.Type.LOCAL_INTERFACE.
                        appletFetcher.requestAppletInfo(appInfo.requestType == IFinAppletRequest.Type.LOCAL_INTERFACE.name, appId, appType, sequence, null, grayAppVersions, appInfo.startParams, appInfo.extraData,
                                { data ->
                                    FLog.d(TAG, "setPreGetAppletInfoTask onSuccess ")
                                    eventCallback.recordEvent("get_applet_info_done", shouldInterrupt = true)
                                    // Copies the server record into the shared appInfo field by
                                    // field, so the download and framework steps see updated
                                    // values such as frameworkVersion, which doDownload passes on.
                                    appInfo.apply {
                                        this.appId = firstNotEmpty(data.id, appId)
                                        this.codeId = data.codeId
                                        this.appType = data.appletType
                                        this.userId = data.developer
                                        this.developerStatus = data.developerStatus
                                        this.appAvatar = data.icon
                                        this.appDescription = data.description
                                        this.coreDescription = data.coreDescription
                                        this.appTitle = data.name
                                        this.appThumbnail = data.thumbnail
                                        this.appVersion = data.version
                                        this.appVersionDescription = data.versionDescription
                                        this.sequence = data.sequence
                                        this.grayVersion = data.inGrayRelease
                                        this.groupId = data.groupId
                                        this.groupName = data.groupName
                                        this.info = data.info
                                        this.frameworkVersion = data.frameworkVersion
                                        this.createdBy = data.createdBy
                                        this.createdTime = data.createdTime
                                        this.md5 = data.fileMd5
                                        this.packages = data.packages
                                        this.wechatLoginInfo = data.wechatLoginInfo
                                        this.appTag = data.appTag
                                        this.privacySettingType = data.privacySettingType
                                        this.projectType = data.projectType
                                        this.packageConfig = data.packageConfig
                                        this.extraData = data.extraData
                                        this.ftpkgUrl = data.ftpkgUrl
                                        this.ftpkgSha256 = data.ftpkgSha256
                                        this.preFetchUrl = data.preFetchUrl
                                        this.backgroundFetchUrl = data.backgroundFetchUrl
                                    }
                                    // Pushes the refreshed appInfo with the flag true, unlike the
                                    // false used after a non-subpackaged download.
                                    updateAppInfo(appInfo, true)
                                    // isNeedCrt picks which group hook runs. Both receive the same
                                    // groupId.
                                    if (data.isNeedCrt) {
                                        onCrtGroupLoaded(data.groupId)
                                    } else {
                                        onGroupLoaded(data.groupId)
                                    }
                                    // Hands the applet to the loader only after appInfo and the
                                    // group hooks are updated.
                                    onSuccess(data)
                                },
                                { error ->
                                    handleFatalError(error.getErrorLocalCode(activity),
                                            error.getErrorTitle(activity),
                                            error.getErrorMsg(activity))
                                    onFailure(error)
                                })
                    }
                })
                .setDownloadTask(object : AppletDownloadTask() {
                    // Each outcome calls the result callback once and then counts the latch down
                    // once, which lets the loader's wait finish on either path.
                    override fun doDownload(params: FinApplet, appletDownloadResult: AppletDownloadCallback, cd: CountDownLatch) {
                        // A null frameworkVersion is sent as an empty string.
                        dataStore.downloadApplet(false, params, appInfo.frameworkVersion ?: "", object : FinSimpleCallback<File>() {
                            override fun onSuccess(result: File) {
                                // packageSize is the downloaded file's length in bytes.
                                eventCallback.recordEvent("download_applet_done", true, mapOf("packageSize" to result.length()))
                                appletDownloadResult.onResult(LoadResult(AppletStats(false, result), null))
                                cd.countDown()
                            }

                            override fun onError(code: Int, e: String?) {
                                FLog.d(TAG, "ParallelGetter.DownloadAppletTask onFailure $e")
                                // With a null message there is no ApiError, so the fallback is
                                // code 9000 with empty title and message, and a null error is
                                // passed to the loader.
                                val apiError = e?.let { ApiError.withError(it, code) }
                                // Download errors use the non-fatal handleError, unlike info and
                                // framework failures.
                                handleError(
                                        apiError?.getErrorLocalCode(activity) ?: 9000,
                                        apiError?.getErrorTitle(activity) ?: "",
                                        apiError?.getErrorMsg(activity) ?: "")
                                appletDownloadResult.onResult(LoadResult<AppletStats, ApiError>(null, apiError))
                                cd.countDown()
                            }
                        })
                        eventCallback.recordEvent("download_applet_start", shouldInterrupt = true)
                    }
                })

        // It stays true unless a readable framework info file points to a version that is already
        // unzipped.
        var shouldLoadFramework = true
        // Forced updates and preview launches skip the cache check and always fetch the framework.
        if (!appInfo.isForceUpdate && !isPreview(appInfo)) {
            val frameworkInfoFile = StorageUtil.getFrameworkInfoFile(activity, storeConfig.storeName)
            if (frameworkInfoFile.exists()) {
                try {
                    // Any exception from reading or parsing the file is printed and leaves
                    // shouldLoadFramework true, so the framework is fetched instead.
                    val frameworkInfo = gSon.fromJson(frameworkInfoFile.readText(), FrameworkInfo::class.java)
                    val isCached = StorageUtil.isFrameworkUnzipped(activity, storeConfig.storeName, frameworkInfo.version)
                    if (isCached) {
                        shouldLoadFramework = false
                        // The cached framework info is given to the loader directly, and no
                        // framework task is registered.
                        loader.setFrameworkInfo(frameworkInfo)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        if (appInfo.isForceUpdate || shouldLoadFramework) {
            loader.setFrameworkTask(object : FrameworkInfoTask<FinApplet>() {
                override fun fetchFramework(params: FinApplet,
                                            frameworkCallback: FrameworkCallback,
                                            cd: CountDownLatch) {
                    // On success the fetched version is written to appInfo before the loader is
                    // notified, and the latch is counted down after the callback on both paths.
                    frameworkManager.fetchFramework(params, storeConfig, true, appInfo.extraData, { value ->
                        appInfo.frameworkVersion = value.version
                        frameworkCallback.onSuccess(LoadResult(value, null))
                        cd.countDown()
                    }, { info: String, code: Int ->
                        val apiError = ApiError.withError(info, code)
                        // Framework failures are fatal and are also reported to the loader.
                        handleFatalError(apiError.getErrorLocalCode(activity),
                                apiError.getErrorTitle(activity),
                                apiError.getErrorMsg(activity))
                        frameworkCallback.onFailure(LoadResult<FrameworkInfo, ApiError>(null, apiError))
                        cd.countDown()
                    })
                }
            })
        }
        loader.start(object : ParallelGetListener {
            override fun onSuccess(applet: FinApplet, framework: FrameworkInfo?, stats: AppletStats) {
                // Offline web applets always get "0.0.0". Otherwise the version comes from the
                // framework result and is null when the loader supplies none.
                if (appInfo.isOfflineWeb) {
                    appInfo.frameworkVersion = "0.0.0"
                } else {
                    appInfo.frameworkVersion = framework?.version
                }
                // The applet record copies the final version chosen for appInfo.
                applet.frameworkVersion = appInfo.frameworkVersion
                // The path is set only when the download result carries a file. Otherwise
                // applet.path and appPath keep their earlier values.
                stats.file?.let {
                    applet.path = it.absolutePath
                    appInfo.appPath = applet.path
                }

                // Subpackaged applets launch straight away. Otherwise the applet is cached,
                // appInfo is pushed with the flag false and then prepared.
                if (stats.isSubPackaged) {
                    launchApplet(appInfo, applet)
                } else {
                    cacheApplet(applet)
                    updateAppInfo(appInfo, false)
                    prepareAppInfo(appInfo)
                }

                // Runs in both branches, so a non-subpackaged applet is cached a second time after
                // prepareAppInfo.
                cacheApplet(applet)
            }

            // Download failures reported through the listener are non-fatal. Framework failures in
            // the next method are fatal.
            override fun onDownloadError(apiError: ApiError) {
                FLog.d(TAG, "onGetAppletException $apiError")
                handleError(apiError.getErrorLocalCode(activity), apiError.getErrorTitle(activity), apiError.getErrorMsg(activity))
            }

            override fun onFrameworkError(apiError: ApiError) {
                FLog.d(TAG, "onGetFrameworkException $apiError")
                handleFatalError(apiError.getErrorLocalCode(activity), apiError.getErrorTitle(activity), apiError.getErrorMsg(activity))
            }
        })
    }

    /**
     * The superclass onStart runs before loading begins.
     */
    override fun onStart() {
        super.onStart()
        loadApplet()
    }
}
