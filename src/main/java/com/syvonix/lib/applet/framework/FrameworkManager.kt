/*
 * Downloads, verifies and unpacks the runtime framework package that applets run on, keeping one
 * copy per store under that store's storage directories. A request for framework info goes to a
 * local-interface handler or to the store's API server, plain or encrypted. The reply then passes
 * through handleFrameworkInfo, then checkFrameworkUpdate, then downloadFramework. A plain zip
 * download is later unzipped by FrameworkUnzipTask. A streamed package is decompressed by the
 * native SDK core while it downloads. Retries run through one shared FinRequestManager. A saved
 * FrameworkInfo JSON and an unzip-success marker file are the on-disk state that later checks read
 * back.
 */
package com.syvonix.lib.applet.framework

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Call as RetrofitCall
import retrofit2.Callback as RetrofitCallback
import retrofit2.Response as RetrofitResponse
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.main.isLocalInterfaceApplet
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.appInfo
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orEmptyString
import com.syvonix.lib.applet.modules.ext.withDebugMode
import com.syvonix.lib.applet.modules.ext.withDefaultConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.api.getAppletApi
import com.syvonix.lib.applet.rest.api.getEncryptedAppletApi
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.request.FinRequest
import com.syvonix.lib.applet.rest.request.FinRequestManager
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import com.syvonix.lib.applet.sdkcore.core.SDKCoreProvider
import com.syvonix.lib.applet.local.handler.LocalInterfaceAppletHandlerLoader
import com.syvonix.lib.applet.utils.AppUnzipper
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.IOUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipCallback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * One instance serves every store passed in through FinStoreConfig; finAppConfig supplies the
 * debug flag and the local-interface handler class. appletListener receives the named progress
 * events and may be null, so every event call is optional.
 */
class FrameworkManager constructor(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val appletListener: FinAppletEventCallback? = null
) {

    /**
     * Built lazily on first use and then shared by all framework downloads. Connect, read and
     * write timeouts are each 100 seconds, sized for large archives.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .withDebugMode(finAppConfig.isDebugMode)
            .withDefaultConfig()
            .build()
    }

    /**
     * A single manager queues every framework download. Its execute, notifySuccess and
     * notifyFailure calls are the only way download results reach the callers of
     * downloadFramework.
     */
    private val finRequestManager: FinRequestManager<File> by lazy {
        FinRequestManager<File>()
    }

    /**
     * Unzips on AsyncTask's shared thread pool, so several unzips can run at once and none blocks
     * the caller. The outcome is reported only through callback.
     */
    fun startUnzip(
        finStoreConfig: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        callback: FrameworkCallback?
    ) {
        FrameworkUnzipTask(
            application,
            finStoreConfig,
            frameworkInfo,
            callback
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Convenience overload that forwards to the full fetchFramework with no extra data.
     */
    fun fetchFramework(
        finApplet: FinApplet,
        finStoreConfig: FinStoreConfig,
        eventFlag: Boolean,
        onSuccess: (FrameworkInfo) -> Unit,
        onFailure: (String, Int) -> Unit
    ) = fetchFramework(finApplet, finStoreConfig, eventFlag, null, onSuccess, onFailure)

    /**
     * Asks for the newest framework with no applet context. Every applet field is empty or zero,
     * so the request always goes to the server. reportEvent also never records a failure here,
     * because appletType "" is not "release".
     */
    fun fetchLatestFramework(
        finStoreConfig: FinStoreConfig,
        onSuccess: ((FrameworkInfo) -> Unit)?,
        onFailure: ((String, Int) -> Unit)?
    ) = requestFrameworkInfo(
        finStoreConfig,
        isLocalInterfaceApplet = false,
        appId = "",
        version = "",
        sequence = 0,
        appletType = "",
        inGrayRelease = false,
        groupId = "",
        frameworkVersion = "",
        eventFlag = false,
        extraData = null,
        onSuccess = onSuccess,
        onFailure = onFailure
    )

    /**
     * Fills in the applet fields from finApplet; null strings become "". Whether the
     * local-interface handler or the server is asked is decided by isLocalInterfaceApplet().
     */
    @SuppressLint("CheckResult")
    fun fetchFramework(
        finApplet: FinApplet,
        finStoreConfig: FinStoreConfig,
        eventFlag: Boolean,
        extraData: Map<String, Any?>?,
        onSuccess: ((FrameworkInfo) -> Unit)?,
        onFailure: ((String, Int) -> Unit)?
    ) {
        requestFrameworkInfo(
            finStoreConfig,
            isLocalInterfaceApplet = finApplet.isLocalInterfaceApplet(),
            appId = finApplet.id.orEmptyString(),
            version = finApplet.version.orEmptyString(),
            sequence = finApplet.sequence,
            appletType = finApplet.appletType.orEmptyString(),
            inGrayRelease = finApplet.inGrayRelease,
            groupId = finApplet.groupId.orEmptyString(),
            frameworkVersion = finApplet.frameworkVersion.orEmptyString(),
            eventFlag = eventFlag,
            extraData = extraData,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    /**
     * Common path for both public fetch methods. It first gets a FrameworkInfo, from the local
     * handler or the server. The nested handleFrameworkInfo then decides whether to reuse, unzip
     * or download. onSuccess or onFailure is invoked once per outcome, from whichever callback
     * thread produced it.
     */
    @SuppressLint("CheckResult")
    private fun requestFrameworkInfo(
        finStoreConfig: FinStoreConfig,
        isLocalInterfaceApplet: Boolean,
        appId: String,
        version: String,
        sequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        eventFlag: Boolean,
        extraData: Map<String, Any?>?,
        onSuccess: ((FrameworkInfo) -> Unit)?,
        onFailure: ((String, Int) -> Unit)?
    ) {
        // Also used as the prefix for relative download links and in the endpoint URLs passed to
        // reportEvent.
        val apiServer = finStoreConfig.apiServer

        // Shared by all three info sources, so the validation and download decisions are the same
        // however the info was obtained.
        fun handleFrameworkInfo(frameworkInfo: FrameworkInfo?) {
            // A missing info object or a blank version stops everything with code 12016, before
            // any file is touched.
            if (frameworkInfo == null || frameworkInfo.version.isNullOrBlank()) {
                onFailure?.invoke(
                    application.getLocalResString(R.string.fin_applet_framework_version_invalid),
                    12016
                )
                return
            }
            val newFrameworkVersion = frameworkInfo.version
            var downloadUrl = frameworkInfo.downUrl
            val ftpkgUrl = frameworkInfo.ftpkgUrl
            // At least one of the zip link or the streamed-package link must be present, otherwise
            // the call fails with code 12015.
            if (downloadUrl.isBlank() && ftpkgUrl.isNullOrBlank()) {
                onFailure?.invoke(
                    application.getLocalResString(R.string.fin_applet_framework_link_invalid),
                    12015
                )
                return
            }
            // When ftpkgUrl is set it takes priority over downUrl: the download switches to the
            // streamed package, and its SHA-256 becomes the expected hash. For example, downUrl
            // "a.zip" with ftpkgUrl "a.ftpkg" downloads "a.ftpkg" with isFtpkg true.
            var isFtpkg = false
            val downMd5 = frameworkInfo.downMd5
            val ftpkgSha256: String
            if (!ftpkgUrl.isNullOrBlank()) {
                downloadUrl = ftpkgUrl
                // In the streamed branch a SHA-256 value is required to be present alongside the
                // URL.
                ftpkgSha256 = frameworkInfo.ftpkgSha256!!
                isFtpkg = true
            } else {
                ftpkgSha256 = ""
            }
            // The update check runs asynchronously. Everything below happens inside its completion
            // lambda, so no download or unzip starts until the local copy has been compared.
            checkFrameworkUpdate(finStoreConfig, newFrameworkVersion, downMd5, ftpkgSha256, isFtpkg) { needUpdate ->
                if (needUpdate) {
                    // Removes any half-written streamed download for this version before a fresh
                    // attempt writes to the same path.
                    deleteFrameworkFile(application, finStoreConfig.storeName, frameworkInfo)
                    // Relative download links are resolved against the API server.
                    if (!URLUtil.isNetworkUrl(downloadUrl)) {
                        // Plain concatenation with no separator added. A server "S" and a link
                        // "/fw.zip" give "S/fw.zip", so relative links are expected to start with
                        // a slash.
                        downloadUrl = apiServer + downloadUrl
                    }
                    val frameworkArchivesPath = StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName)
                    // The "download_framework_start" event fires only on the download branch;
                    // reuse and unzip-only paths skip it.
                    appletListener?.onEvent("download_framework_start", eventFlag)
                    // The applet's own version and sequence travel along only for error reporting.
                    // The framework's own sequence from frameworkInfo decides the archive file
                    // name.
                    downloadFramework(
                        finStoreConfig,
                        isLocalInterfaceApplet,
                        frameworkInfo,
                        downloadUrl,
                        downMd5,
                        newFrameworkVersion,
                        frameworkInfo.sequence,
                        frameworkArchivesPath,
                        appId,
                        version,
                        sequence,
                        appletType,
                        inGrayRelease,
                        groupId,
                        extraData,
                        isFtpkg,
                        object : FinSimpleCallback<File>() {
                            // Download failures come here after FinRequestManager has stopped
                            // retrying. A null error message falls back to the generic
                            // download-failed string.
                            override fun onError(code: Int, error: String?) {
                                FLog.e("FrameworkManager", "downloadFramework : $code, $error")
                                onFailure?.invoke(
                                    error ?: application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed),
                                    code
                                )
                            }

                            // The reported packageSize is the size of the downloaded file. In the
                            // streamed case this is the renamed release file.
                            override fun onSuccess(result: File) {
                                FLog.d("FrameworkManager", "downloadFramework onSuccess")
                                appletListener?.onEvent(
                                    "download_framework_done",
                                    eventFlag,
                                    mapOf("packageSize" to result.length())
                                )
                                // A zip archive still has to be extracted. A streamed package was
                                // already decompressed during download, so it only needs the
                                // marker and the saved info.
                                if (!isFtpkg) {
                                    unzipFrameworkWithCallbacks(finStoreConfig, frameworkInfo, eventFlag, onSuccess, onFailure)
                                } else {
                                    val frameworkDir = StorageUtil.getFrameworkVersionDir(
                                        application,
                                        finStoreConfig.storeName,
                                        frameworkInfo.version
                                    )
                                    // Writes the same unzip-success marker that FrameworkUnzipTask
                                    // writes, so both kinds of package look finished to later
                                    // checks.
                                    File(frameworkDir.absolutePath, StorageUtil.getUnzipSuccessFileName()).createNewFile()
                                    onSuccess?.invoke(frameworkInfo)
                                    // Persisting the info is what lets a later streamed check in
                                    // checkFrameworkUpdate compare hashes against this version.
                                    saveFrameworkInfo(application, finStoreConfig.storeName, frameworkInfo)
                                }
                            }
                        }
                    )
                } else {
                    // No download is needed, but the archive may never have been extracted, for
                    // example if an earlier unzip failed. In that case it is unzipped again from
                    // the archive on disk.
                    if (!StorageUtil.isFrameworkUnzipped(application, finStoreConfig.storeName, newFrameworkVersion)) {
                        unzipFrameworkWithCallbacks(finStoreConfig, frameworkInfo, eventFlag, onSuccess, onFailure)
                        return@checkFrameworkUpdate
                    }
                    // Already downloaded and unzipped. Re-saving the info keeps the stored record
                    // in step with the version just confirmed.
                    saveFrameworkInfo(application, finStoreConfig.storeName, frameworkInfo)
                    onSuccess?.invoke(frameworkInfo)
                }
            }
        }

        // Fired for every source, before the local-or-server branch below.
        appletListener?.onEvent("get_framework_info_start", eventFlag)

        // Local-interface applets get framework info from a handler class named in finAppConfig,
        // not from the store server.
        if (isLocalInterfaceApplet) {
            val localInterfaceAppletHandler =
                LocalInterfaceAppletHandlerLoader.getHandler(finAppConfig.localInterfaceAppletHandlerClass)
            // If the configured handler class cannot be loaded, the call fails with code 13021 and
            // nothing is requested.
            if (localInterfaceAppletHandler == null) {
                onFailure?.invoke(
                    application.getLocalResString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null),
                    13021
                )
                return
            }

            // The request carries the API server and app id. The app type is set only when
            // appletType is non-blank, so parse never sees an empty string.
            val request = IFinAppletRequest.fromLocalInterface(apiServer, appId)
            if (!appletType.isBlank()) {
                request.setAppType(FinAppletType.parse(appletType))
            }
            request.setExtraData(extraData)

            // The handler reports through FinCallback. Its progress updates are ignored, and its
            // errors are passed straight to onFailure with the handler's own code.
            localInterfaceAppletHandler.getFrameworkInfo(application, request, object : FinCallback<FetchFrameworkInfo> {
                override fun onSuccess(result: FetchFrameworkInfo) {
                    // Copies the handler's answer into the server model so handleFrameworkInfo can
                    // treat both sources the same. The sequence is not supplied, so it keeps
                    // FrameworkInfo's default.
                    val info = FrameworkInfo(
                        version = result.version,
                        downUrl = result.downUrl,
                        downMd5 = result.downMd5,
                        ftpkgUrl = result.ftpkgUrl,
                        ftpkgSha256 = result.ftpkgSha256
                    )

                    appletListener?.onEvent("get_framework_info_done", eventFlag)
                    handleFrameworkInfo(info)
                }

                override fun onError(code: Int, message: String?) {
                    onFailure?.invoke(message.orEmptyString(), code)
                }

                override fun onProgress(status: Int, info: String?) {
                }
            })
        } else {
            // When the store requires encrypted server data, the reply is decrypted with the
            // store's sdkSecret and must echo a fresh UUID.
            if (finStoreConfig.encryptServerData) {
                // A new random UUID per request. The decrypted payload must carry the same value,
                // which ties each reply to this exact request.
                val uuid = UUID.randomUUID().toString()
                getEncryptedAppletApi().latestFrameworkInfoEncrypted(
                    gSon.toJson(finStoreConfig),
                    "",
                    groupId,
                    sdkVersion = "2.43.5",
                    uuid = uuid
                )
                    .enqueue(object : RetrofitCallback<ApiResponse<EncryptInfo<FrameworkInfo>>> {
                        override fun onResponse(
                            call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                            response: RetrofitResponse<ApiResponse<EncryptInfo<FrameworkInfo>>>
                        ) {
                            if (response.isSuccessful) {
                                // The body is cast without a null check, so a successful HTTP
                                // status is taken to always carry a body.
                                val apiResponse = response.body() as ApiResponse<EncryptInfo<FrameworkInfo>>
                                appletListener?.onEvent("get_framework_info_done", eventFlag)
                                // decryptInfo is handed the sdkSecret and the target class. It
                                // returns null when data is absent, and the comparison below then
                                // fails.
                                val decryptInfo = apiResponse.data?.decryptInfo(
                                    finStoreConfig.sdkSecret,
                                    FrameworkInfo::class.java
                                )
                                // A null result or a differing uuid both lead to code 12007, so a
                                // reply that cannot be decrypted and a mismatched reply cannot be
                                // told apart by the caller.
                                if (decryptInfo?.uuid == uuid) {
                                    handleFrameworkInfo(decryptInfo.data)
                                } else {
                                    onFailure?.invoke(
                                        application.getLocalResString(R.string.fin_applet_error_code_framework_info_decrypt_failed),
                                        12007
                                    )
                                }
                            } else {
                                // Non-2xx status: the error body is converted to ApiError, and its
                                // message falls back to the raw body text when errorMsg is blank.
                                FLog.d("RestUtil", "response is not successful:$response")
                                val apiError = ApiError.convert(response)
                                val errorMsg = apiError.errorMsg
                                val throwable = Throwable(if (errorMsg.isBlank()) apiError.bodyError else errorMsg)
                                FLog.e("FrameworkManager", "getFramework : ${throwable.localizedMessage}")

                                // Server errors with a specific meaning are mapped by
                                // translateSpecificError. Anything else becomes code 12004 with
                                // the framework-info-failed string.
                                val finalError = apiError.translateSpecificError(
                                    12004,
                                    application.getLocalResString(R.string.fin_applet_framework_info_failed),
                                    application
                                )

                                onFailure?.invoke(finalError.getErrorMsg(application), finalError.getErrorLocalCode(application))
                                // The failure is recorded against the encrypted v2 endpoint URL.
                                // reportEvent drops it unless appletType is "release".
                                reportEvent(
                                    finStoreConfig,
                                    appId,
                                    version,
                                    sequence,
                                    appletType,
                                    inGrayRelease,
                                    frameworkVersion,
                                    groupId,
                                    "$apiServer/api/v2/mop/runtime/latest-basic-pack",
                                    throwable.message.orEmptyString()
                                )
                            }
                        }

                        // Transport failures, such as no connection or a timeout, always report
                        // code 12004 and do not use the throwable's own message for the caller.
                        override fun onFailure(
                            call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                            t: Throwable
                        ) {
                            FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                            FLog.e("FrameworkManager", "getFramework : ${t.localizedMessage}")
                            onFailure?.invoke(application.getLocalResString(R.string.fin_applet_framework_info_failed), 12004)
                            reportEvent(
                                finStoreConfig,
                                appId,
                                version,
                                sequence,
                                appletType,
                                inGrayRelease,
                                frameworkVersion,
                                groupId,
                                "$apiServer/api/v2/mop/runtime/latest-basic-pack",
                                t.message.orEmptyString()
                            )
                        }
                    })
            } else {
                // Unencrypted variant of the same request. No uuid is sent, and the data is used
                // as it arrives.
                getAppletApi().latestFrameworkInfo(
                    gSon.toJson(finStoreConfig),
                    "",
                    groupId,
                    sdkVersion = "2.43.5"
                )
                    .enqueue(object : RetrofitCallback<ApiResponse<FrameworkInfo>> {
                        override fun onResponse(
                            call: RetrofitCall<ApiResponse<FrameworkInfo>>,
                            response: RetrofitResponse<ApiResponse<FrameworkInfo>>
                        ) {
                            if (response.isSuccessful) {
                                val apiResponse = response.body() as ApiResponse<FrameworkInfo>
                                appletListener?.onEvent("get_framework_info_done", eventFlag)
                                // A null data field is rejected inside handleFrameworkInfo with
                                // code 12016.
                                handleFrameworkInfo(apiResponse.data)
                            } else {
                                // Same error handling as the encrypted branch, except that the
                                // reported endpoint is the v1 URL.
                                FLog.d("RestUtil", "response is not successful:$response")
                                val apiError = ApiError.convert(response)
                                val errorMsg = apiError.errorMsg
                                val throwable = Throwable(if (errorMsg.isBlank()) apiError.bodyError else errorMsg)
                                FLog.e("FrameworkManager", "getFramework : ${throwable.localizedMessage}")
                                val finalError = apiError.translateSpecificError(
                                    12004,
                                    application.getLocalResString(R.string.fin_applet_framework_info_failed),
                                    application
                                )

                                onFailure?.invoke(finalError.getErrorMsg(application), finalError.getErrorLocalCode(application))
                                reportEvent(
                                    finStoreConfig,
                                    appId,
                                    version,
                                    sequence,
                                    appletType,
                                    inGrayRelease,
                                    frameworkVersion,
                                    groupId,
                                    "$apiServer/api/v1/mop/runtime/latest-basic-pack",
                                    throwable.message.orEmptyString()
                                )
                            }
                        }

                        // Mirrors the encrypted transport failure: fixed code 12004, plus a report
                        // against the v1 endpoint.
                        override fun onFailure(
                            call: RetrofitCall<ApiResponse<FrameworkInfo>>,
                            t: Throwable
                        ) {
                            FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                            FLog.e("FrameworkManager", "getFramework : ${t.localizedMessage}")
                            onFailure?.invoke(
                                application.getLocalResString(R.string.fin_applet_framework_info_failed),
                                12004
                            )
                            reportEvent(
                                finStoreConfig,
                                appId,
                                version,
                                sequence,
                                appletType,
                                inGrayRelease,
                                frameworkVersion,
                                groupId,
                                "$apiServer/api/v1/mop/runtime/latest-basic-pack",
                                t.message.orEmptyString()
                            )
                        }
                    })
            }
        }
    }

    /**
     * Wraps startUnzip so that a successful unzip both saves the framework info and reaches the
     * caller. Any unzip failure becomes code 13006.
     */
    private fun unzipFrameworkWithCallbacks(
        finStoreConfig: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        eventFlag: Boolean,
        onSuccess: ((FrameworkInfo) -> Unit)?,
        onFailure: ((String, Int) -> Unit)?
    ) {
        appletListener?.onEvent("unzip_framework_start", eventFlag)
        startUnzip(finStoreConfig, frameworkInfo, object : FrameworkCallback {

            // The done event reports packageSize 0, because no new bytes were downloaded on this
            // step.
            override fun onSuccess() {
                appletListener?.onEvent(
                    "unzip_framework_done",
                    eventFlag,
                    mapOf("packageSize" to 0L)
                )
                // The info is saved before onSuccess runs, so a caller reading the stored record
                // from its callback sees the new version.
                saveFrameworkInfo(application, finStoreConfig.storeName, frameworkInfo)
                onSuccess?.invoke(frameworkInfo)
            }

            override fun onFailure() {
                onFailure?.invoke(
                    application.getLocalResString(R.string.fin_applet_framework_unzip_failed),
                    13006
                )
            }
        })
    }

    /**
     * Serialises the whole FrameworkInfo to JSON, including any password set by a local download.
     * It overwrites the store's single info file.
     */
    private fun saveFrameworkInfo(context: Context, finAppletStoreName: String, frameworkInfo: FrameworkInfo) {
        val json = gSon.toJson(frameworkInfo)
        FileUtil.writeToFile(StorageUtil.getFrameworkInfoPath(context, finAppletStoreName), json)
    }

    /**
     * Tells the caller through onComplete whether a fresh download is needed: true means download.
     * The work runs inside runAsync, so onComplete is called from there, not on the caller's
     * thread.
     */
    fun checkFrameworkUpdate(
        finStoreConfig: FinStoreConfig,
        frameworkVersion: String,
        downMd5: String,
        ftpkgSha256: String?,
        isFtpkg: Boolean,
        onComplete: (Boolean) -> Unit
    ) {
        FLog.d("FrameworkManager", "checkFrameworkUpdate : $frameworkVersion")
        runAsync {
            val versionFilePath = StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName)
            val versionFile = File(versionFilePath)
            // For streamed packages the saved info is authoritative. A differing SHA-256 or MD5
            // means download, and matching values mean keep. For example, a saved hash "x" against
            // a new "y" returns true.
            if (isFtpkg) {
                val frameworkInfoFile = StorageUtil.getFrameworkInfoFile(application, finStoreConfig.storeName)
                // With no saved info the streamed case falls through to the archive scan below. No
                // zip archive matches a streamed package there, so the result is usually true.
                if (frameworkInfoFile.exists()) {
                    val frameworkInfoJson = frameworkInfoFile.readText()
                    val frameworkInfo = gSon.fromJson(frameworkInfoJson, FrameworkInfo::class.java)
                    if (ftpkgSha256 != frameworkInfo.ftpkgSha256 || downMd5 != frameworkInfo.downMd5) {
                        onComplete.invoke(true)
                        return@runAsync
                    } else {
                        onComplete.invoke(false)
                        return@runAsync
                    }
                }
            }

            // Looks for an archive of the requested version among the store's downloaded archives.
            // A missing or empty directory skips straight to returning true.
            versionFile.listFiles()?.let { files ->
                if (files.isNotEmpty()) {
                    for (file in files) {
                        // The first file whose name matches the version decides the result. Other
                        // files are not examined.
                        if (isFrameworkFile(file.name, frameworkVersion)) {
                            // With no expected MD5, any archive of the same version is accepted as
                            // current.
                            if (downMd5.isEmpty()) {
                                FLog.d("FrameworkManager", "downMd5 is empty , no need to check md5")
                                onComplete(false)
                                return@runAsync
                            }
                            // An MD5 match keeps the archive. A mismatch asks for a re-download,
                            // and the caller then deletes only the streamed temporary file before
                            // downloading again.
                            if (FileUtil.getFileMd5(file) == downMd5) {
                                FLog.d("FrameworkManager", "A framework with the same version already exists!")
                                onComplete(false)
                            } else {
                                FLog.d("FrameworkManager", "A framework with the same version md5 check failed")
                                onComplete(true)
                            }
                            return@runAsync
                        }
                    }
                }
            }
            // Reached when no archive of this version exists.
            onComplete(true)
        }
    }

    /**
     * Rejects a blank link, then wraps the HTTP request in a FinRequest and hands it to
     * finRequestManager. The manager runs the lambda, which uses the local handler or OkHttp, and
     * later re-runs the matching download on failure.
     */
    private fun downloadFramework(
        finStoreConfig: FinStoreConfig,
        isLocalInterfaceApplet: Boolean,
        frameworkInfo: FrameworkInfo,
        downloadUrl: String,
        downMd5: String,
        frameworkVersion: String,
        frameworkSequence: Int,
        frameworkArchivesPath: String,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        extraData: Map<String, Any?>?,
        isFtpkg: Boolean,
        callback: FinCallback<File>
    ) {
        // Code 12015 goes straight to the callback, without going through finRequestManager.
        if (downloadUrl.isBlank()) {
            callback.onError(12015, application.getLocalResString(R.string.fin_applet_framework_link_invalid))
            return
        }
        // appInfo adds the store's sdkKey, fingerprint and cryptType to the request. The organId
        // header carries groupId. The local path builds this request but only uses its FinRequest
        // wrapper.
        val request = Request.Builder()
            .appInfo(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .header("organId", groupId)
            .url(downloadUrl)
            .build()
        val finRequest = FinRequest<File>(
            downloadUrl,
            request,
            callback
        )

        // The lambda passed to execute is what actually starts the transfer, so nothing is sent
        // until the manager runs it.
        finRequestManager.execute(finRequest) {
            if (isLocalInterfaceApplet) {
                downloadLocal(
                    finStoreConfig,
                    frameworkInfo,
                    appletType,
                    appId,
                    downloadUrl,
                    downMd5,
                    extraData,
                    frameworkArchivesPath,
                    frameworkVersion,
                    frameworkSequence,
                    finRequest,
                    callback
                )
            } else {
                downloadFile(
                    finStoreConfig,
                    downloadUrl,
                    downMd5,
                    frameworkInfo.ftpkgSha256,
                    frameworkVersion,
                    frameworkSequence,
                    frameworkArchivesPath,
                    appId,
                    appVersion,
                    appSequence,
                    appletType,
                    inGrayRelease,
                    groupId,
                    isFtpkg,
                    finRequest
                )
            }
        }
    }

    /**
     * Lets the local-interface handler write the zip archive to the same path the HTTP path would
     * use. The archive is then checked for existence and MD5. Every failure goes through
     * notifyFailure with a lambda that calls downloadLocal again using the manager's next request.
     */
    private fun downloadLocal(
        finStoreConfig: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        appletType: String,
        appId: String,
        downloadUrl: String,
        downMd5: String,
        extraData: Map<String, Any?>?,
        frameworkArchivesPath: String,
        frameworkVersion: String,
        frameworkSequence: Int,
        finRequest: FinRequest<File>,
        callback: FinCallback<File>
    ) {
        val localInterfaceAppletHandler =
            LocalInterfaceAppletHandlerLoader.getHandler(finAppConfig.localInterfaceAppletHandlerClass)
        if (localInterfaceAppletHandler == null) {
            // A missing handler reports code 0 and still offers a retry, which loads the handler
            // again each time.
            finRequestManager.notifyFailure(0, "localInterfaceAppletHandler is null", finRequest) { nextFinRequest ->
                downloadLocal(
                    finStoreConfig,
                    frameworkInfo,
                    appletType,
                    appId,
                    downloadUrl,
                    downMd5,
                    extraData,
                    frameworkArchivesPath,
                    frameworkVersion,
                    frameworkSequence,
                    nextFinRequest,
                    callback
                )
            }
            return
        }

        // Rebuilt per attempt, in the same way as the info request in requestFrameworkInfo.
        val request = IFinAppletRequest.fromLocalInterface(finStoreConfig.apiServer, appId)
        if (!appletType.isBlank()) {
            request.setAppType(FinAppletType.parse(appletType))
        }
        request.setExtraData(extraData)

        // Only the zip fields are passed on. The streamed fields are empty strings, because this
        // path always produces a zip archive.
        val fetchFrameworkInfo = FetchFrameworkInfo(
            frameworkInfo.version,
            frameworkInfo.downUrl,
            frameworkInfo.downMd5,
            "",
            ""
        )
        // Creates the archives directory if needed. A failure is only printed, and the download
        // then fails later when the file is missing.
        val versionFilePath = StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName)
        val versionFile = File(versionFilePath)
        if (!versionFile.exists()) {
            try {
                versionFile.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // For example, version "2.1.0" with sequence 3 writes "framework-2.1.0-3.zip" inside
        // frameworkArchivesPath.
        val filePath = getFrameworkArchivePath(
            frameworkArchivesPath,
            getFrameworkArchiveName(frameworkVersion, frameworkSequence)
        )
        val frameworkFile = File(filePath)
        localInterfaceAppletHandler.downloadFramework(
            application,
            request,
            fetchFrameworkInfo,
            frameworkFile,
            object : FinCallback<String> {
                override fun onSuccess(result: String?) {
                    val code: Int
                    val message: String
                    // The handler may report success without writing the file, so existence is
                    // checked first and reported as code 10010.
                    if (!frameworkFile.exists()) {
                        code = 10010
                        message = application.getLocalResString(R.string.fat_file_not_exist)
                    } else {
                        // An empty expected MD5 skips the check. Otherwise the written file must
                        // hash to downMd5, or the attempt fails with code 12020.
                        if (downMd5.isEmpty() || FileUtil.getFileMd5(frameworkFile) == downMd5) {
                            // The handler's result string becomes the archive password.
                            // FrameworkUnzipTask later prefers it over its derived default key.
                            frameworkInfo.password = result
                            finRequestManager.notifySuccess(finRequest, frameworkFile)
                            return
                        }
                        code = 12020
                        message = application.getLocalResString(R.string.fin_applet_framework_md5_failed)
                    }
                    // Missing-file and MD5 failures share this retry path. The same file path is
                    // reused, so a retry overwrites the rejected file.
                    finRequestManager.notifyFailure(code, message, finRequest) { nextFinRequest ->
                        downloadLocal(
                            finStoreConfig,
                            frameworkInfo,
                            appletType,
                            appId,
                            downloadUrl,
                            downMd5,
                            extraData,
                            frameworkArchivesPath,
                            frameworkVersion,
                            frameworkSequence,
                            nextFinRequest,
                            callback
                        )
                    }
                }

                // Handler errors keep the handler's own code. A null message becomes "".
                override fun onError(code: Int, error: String?) {
                    finRequestManager.notifyFailure(code, error.orEmptyString(), finRequest) { nextFinRequest ->
                        downloadLocal(
                            finStoreConfig,
                            frameworkInfo,
                            appletType,
                            appId,
                            downloadUrl,
                            downMd5,
                            extraData,
                            frameworkArchivesPath,
                            frameworkVersion,
                            frameworkSequence,
                            nextFinRequest,
                            callback
                        )
                    }
                }

                override fun onProgress(status: Int, info: String?) {
                }
            }
        )
    }

    /**
     * Performs one HTTP attempt for the FinRequest it is given. Every failure goes through
     * retryDownload, which asks the manager for the next attempt. Success ends in
     * bridgeNotifyComplete.
     */
    private fun downloadFile(
        finStoreConfig: FinStoreConfig,
        downloadUrl: String,
        downMd5: String,
        ftpkgSha256: String?,
        frameworkVersion: String,
        frameworkSequence: Int,
        frameworkArchivesPath: String,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        isFtpkg: Boolean,
        finRequest: FinRequest<File>
    ) {
        // The try also covers exceptions thrown while the call is created or enqueued. Those are
        // retried with code 12023.
        try {
            client.newCall(finRequest.request)
                .enqueue(object : Callback {
                    // Network-level failure: code 12023 plus a failure report carrying the
                    // exception message.
                    override fun onFailure(call: Call, e: IOException) {
                        val message = e.message.orEmptyString()
                        FLog.d("FrameworkManager", "onFailure message : $message")
                        retryDownload(
                            finStoreConfig, 12023, application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed),
                            downloadUrl, downMd5, ftpkgSha256, frameworkVersion, frameworkSequence, frameworkArchivesPath,
                            appId, appVersion, appSequence, appletType, inGrayRelease, groupId, isFtpkg, finRequest
                        )
                        reportEvent(
                            finStoreConfig, appId, appVersion, appSequence, appletType, inGrayRelease, frameworkVersion,
                            groupId, downloadUrl, message
                        )
                    }

                    // Only status 200 counts as success. Any other code, including other 2xx
                    // codes, takes the error branch.
                    override fun onResponse(call: Call, response: Response) {
                        val responseCode = response.code()
                        FLog.d("FrameworkManager", responseCode.toString())
                        if (responseCode == 200) {
                            // Streamed packages are decompressed while they are read. The asserted
                            // ftpkgSha256 was set in handleFrameworkInfo whenever isFtpkg is true.
                            if (isFtpkg) {
                                verifyAndRenameFramework(
                                    finStoreConfig, downloadUrl, ftpkgSha256!!, frameworkArchivesPath, appId, appVersion,
                                    appSequence, appletType, inGrayRelease, groupId, frameworkSequence, response,
                                    frameworkVersion, finRequest
                                )
                            } else {
                                // The zip is written to the archives directory. A mkdirs failure
                                // is only printed, and the later FileOutputStream then throws and
                                // leads to a retry.
                                val versionFilePath = StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName)
                                val versionFile = File(versionFilePath)
                                if (!versionFile.exists()) {
                                    try {
                                        versionFile.mkdirs()
                                    } catch (e1: Exception) {
                                        e1.printStackTrace()
                                    }
                                }

                                // The file is named by version and framework sequence, so
                                // isFrameworkFile and FrameworkUnzipTask can find it again.
                                val filePath = getFrameworkArchivePath(
                                    frameworkArchivesPath,
                                    getFrameworkArchiveName(frameworkVersion, frameworkSequence)
                                )
                                var inputStream: InputStream? = null
                                var fos: FileOutputStream? = null
                                var frameworkFile: File? = null
                                // Copies the body to disk in 4 KB chunks. An IOException deletes
                                // the partial file and nulls it, so the check below retries
                                // instead of verifying a truncated archive.
                                try {
                                    inputStream = response.body()!!.byteStream()
                                    frameworkFile = File(filePath)
                                    fos = FileOutputStream(frameworkFile)
                                    val buf = ByteArray(4096)
                                    var ch: Int
                                    do {
                                        ch = inputStream.read(buf)
                                        if (ch < 0) break
                                        fos.write(buf, 0, ch)
                                    } while (true)
                                    fos.flush()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                    frameworkFile?.delete()
                                    frameworkFile = null
                                } finally {
                                    // Both streams are closed whatever the outcome, before the
                                    // file is verified.
                                    IOUtils.closeQuietly(inputStream, fos)
                                }
                                // A failed write retries with code 12023, and an MD5 mismatch with
                                // code 12020. Both pass isFtpkg false, since only the zip branch
                                // gets here.
                                if (frameworkFile == null) {
                                    retryDownload(
                                        finStoreConfig, 12023, application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed),
                                        downloadUrl, downMd5, ftpkgSha256, frameworkVersion, frameworkSequence, frameworkArchivesPath,
                                        appId, appVersion, appSequence, appletType, inGrayRelease, groupId, false, finRequest
                                    )
                                } else if (downMd5.isNotEmpty() && FileUtil.getFileMd5(frameworkFile) != downMd5) {
                                    retryDownload(
                                        finStoreConfig, 12020, application.getLocalResString(R.string.fin_applet_framework_md5_failed),
                                        downloadUrl, downMd5, ftpkgSha256, frameworkVersion, frameworkSequence, frameworkArchivesPath,
                                        appId, appVersion, appSequence, appletType, inGrayRelease, groupId, false, finRequest
                                    )
                                } else {
                                    // A written and verified archive completes the request.
                                    bridgeNotifyComplete(finRequest, frameworkFile)
                                }
                            }
                        } else {
                            // HTTP error statuses go through translateSpecificError, with code
                            // 12023 and the download-failed string as the fallback. The translated
                            // local code is what the retry reports.
                            val apiError = ApiError.convert(response).translateSpecificError(
                                12023, application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed), application
                            )
                            val errorMessage = apiError.getErrorMsg(application)
                            FLog.d("FrameworkManager", apiError.getErrorMsg(application))
                            retryDownload(
                                finStoreConfig, apiError.getErrorLocalCode(application), errorMessage, downloadUrl, downMd5,
                                ftpkgSha256, frameworkVersion, frameworkSequence, frameworkArchivesPath, appId, appVersion,
                                appSequence, appletType, inGrayRelease, groupId, isFtpkg, finRequest
                            )
                            reportEvent(
                                finStoreConfig, appId, appVersion, appSequence, appletType, inGrayRelease, frameworkVersion,
                                groupId, downloadUrl, errorMessage
                            )
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.d("FrameworkManager", e.localizedMessage)
            retryDownload(
                finStoreConfig, 12023, application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed),
                downloadUrl, downMd5, ftpkgSha256, frameworkVersion, frameworkSequence, frameworkArchivesPath,
                appId, appVersion, appSequence, appletType, inGrayRelease, groupId, isFtpkg, finRequest
            )
        }
    }

    /**
     * Streams the response into the SDK core's decompressor, which writes to the version's
     * downloading file, while a SHA-256 of the same bytes is computed. A matching hash promotes
     * the downloading file to the release file, and any failure retries.
     */
    private fun verifyAndRenameFramework(
        finStoreConfig: FinStoreConfig,
        downloadUrl: String,
        ftpkgSha256: String,
        frameworkArchivesPath: String,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkSequence: Int,
        response: Response,
        frameworkVersion: String,
        finRequest: FinRequest<File>
    ) {
        // StorageUtil decides this temporary path. deleteFrameworkFile removes the same path
        // before each fresh download or unzip.
        val streamFrameworkDownloadingFile =
            StorageUtil.getStreamFrameworkDownloadingFile(application, finStoreConfig.storeName, frameworkVersion)
        val sdkCoreManager = SDKCoreProvider.getSDKCoreManager()
        // The returned handle must be used in every update call and in the end call for this one
        // stream.
        val handle = sdkCoreManager.makeDecompressStart(streamFrameworkDownloadingFile.absolutePath)
        // Starts non-null and is set to null only by the catch, so the branch below can tell a
        // failed stream from a completed one.
        var frameworkFile: File? = streamFrameworkDownloadingFile
        var inputStream: InputStream? = null
        var sha256FromFile = ""
        try {
            // Each chunk is first added to the digest and then passed to the decompressor with its
            // real length ch, so the last partial buffer is not passed whole.
            val md = MessageDigest.getInstance("SHA-256")
            md.reset()
            inputStream = response.body()!!.byteStream()
            val buf = ByteArray(4096)
            var ch: Int
            // The stream is hashed while it is fed to the native decompressor.
            do {
                ch = inputStream.read(buf)
                if (ch < 0) break
                md.update(buf, 0, ch)
                SDKCoreProvider.getSDKCoreManager().makeDecompressUpdate(handle, buf, ch)
            } while (true)
            // Finalises decompression before the digest is taken. Any throwable here, native
            // errors included, ends in the catch.
            SDKCoreProvider.getSDKCoreManager().makeDecompressEnd(handle)
            sha256FromFile = FileUtil.byteArrayToHexStr(md.digest())
        } catch (e: Throwable) {
            e.printStackTrace()
            // A failed stream deletes the temporary file and clears the hash, so the retry starts
            // from nothing.
            streamFrameworkDownloadingFile.delete()
            sha256FromFile = ""
            frameworkFile = null
        } finally {
            IOUtils.closeQuietly(inputStream)
        }

        // Retries pass an empty MD5 and isFtpkg true, because only the SHA-256 applies to streamed
        // packages.
        if (frameworkFile == null) {
            retryDownload(
                finStoreConfig, 12023, application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed),
                downloadUrl, "", ftpkgSha256, frameworkVersion, frameworkSequence, frameworkArchivesPath, appId, appVersion,
                appSequence, appletType, inGrayRelease, groupId, true, finRequest
            )
        } else if (ftpkgSha256.isNotEmpty() && sha256FromFile != ftpkgSha256) {
            // An empty expected hash skips the check. A mismatch reuses code 12020 and the
            // md5-failed string.
            retryDownload(
                finStoreConfig, 12020, application.getLocalResString(R.string.fin_applet_framework_md5_failed),
                downloadUrl, "", ftpkgSha256, frameworkVersion, frameworkSequence, frameworkArchivesPath, appId, appVersion,
                appSequence, appletType, inGrayRelease, groupId, true, finRequest
            )
        } else {
            // Any older release file is deleted first, and then the downloading file is renamed
            // over it. The renameTo result is not checked.
            val releaseFile = StorageUtil.getStreamFrameworkFile(application, finStoreConfig.storeName, frameworkVersion)
            if (releaseFile.exists()) {
                releaseFile.delete()
            }
            frameworkFile.renameTo(releaseFile)
            bridgeNotifyComplete(finRequest, releaseFile)
        }
    }

    /**
     * Success for HTTP downloads is reported with the extra argument 10L. The local-handler path
     * calls notifySuccess without it.
     */
    private fun bridgeNotifyComplete(finRequest: FinRequest<File>, frameworkFile: File) {
        finRequestManager.notifySuccess(finRequest, frameworkFile, 10L)
    }

    /**
     * Reports a failed attempt to finRequestManager and gives it a lambda that repeats
     * downloadFile with the same arguments and the manager's next request. Whether and when that
     * lambda runs is up to the manager.
     */
    private fun retryDownload(
        finStoreConfig: FinStoreConfig,
        code: Int,
        message: String,
        downloadUrl: String,
        downMd5: String,
        ftpkgSha256: String?,
        frameworkVersion: String,
        frameworkSequence: Int,
        frameworkArchivesPath: String,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        isFtpkg: Boolean,
        finRequest: FinRequest<File>
    ) {
        finRequestManager.notifyFailure(code, message, finRequest) { nextFinRequest ->
            downloadFile(
                finStoreConfig,
                downloadUrl,
                downMd5,
                ftpkgSha256,
                frameworkVersion,
                frameworkSequence,
                frameworkArchivesPath,
                appId,
                appVersion,
                appSequence,
                appletType,
                inGrayRelease,
                groupId,
                isFtpkg,
                nextFinRequest
            )
        }
    }

    /**
     * A null sequence drops the suffix, and a negative one is clamped to 0. For example, ("1.0",
     * null) gives "framework-1.0.zip", ("1.0", 4) gives "framework-1.0-4.zip", and ("1.0", -2)
     * gives "framework-1.0-0.zip".
     */
    fun getFrameworkArchiveName(frameworkVersion: String, sequence: Int?): String {
        return if (sequence == null) {
            "framework-$frameworkVersion.zip"
        } else {
            "framework-$frameworkVersion-${Math.max(sequence, 0)}.zip"
        }
    }

    /**
     * Joins with a single "/", so archivePath should not end with a slash.
     */
    fun getFrameworkArchivePath(archivePath: String, archiveFileName: String): String {
        return "$archivePath/$archiveFileName"
    }

    /**
     * Records framework-load failures with the applet context and the current time, for release
     * applets only. Trial or empty types return without recording.
     */
    private fun reportEvent(
        finStoreConfig: FinStoreConfig,
        appId: String,
        appVersion: String,
        sequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        errorMessage: String
    ) {
        if (appletType != "release") return
        eventRecorder.recordFrameworkLoadFailed(
            appId,
            appVersion,
            sequence,
            inGrayRelease,
            frameworkVersion,
            groupId,
            finStoreConfig.apiServer,
            url,
            errorMessage,
            System.currentTimeMillis()
        )
    }

    /**
     * Result channel for FrameworkUnzipTask. Exactly one method is called when the unzip finishes,
     * and neither is called if no archive was found.
     */
    interface FrameworkCallback {
        fun onFailure()
        fun onSuccess()
    }

    /**
     * Picks an archive from the store's archives directory and deletes the streamed temporary
     * file. It then unzips into the version directory, writing the success marker before calling
     * back.
     */
    class FrameworkUnzipTask(
        private val application: Application,
        finStoreConfig: FinStoreConfig,
        private val frameworkInfo: FrameworkInfo,
        private val callback: FrameworkCallback?
    ) : AsyncTask<String, Void, Boolean>() {

        /**
         * All paths are resolved once, at construction, from the store name and
         * frameworkInfo.version.
         */
        private val storeName: String = finStoreConfig.storeName
        private val targetPath: String =
            StorageUtil.getFrameworkVersionDir(application, storeName, frameworkInfo.version).absolutePath
        private val storeDir: String = StorageUtil.getFrameworkArchivesPath(application, storeName)

        /**
         * The string params are not used. Returns false only when no archive can be chosen.
         * Otherwise it returns true as soon as the unzip has been started, whatever its outcome.
         */
        public override fun doInBackground(vararg param: String?): Boolean {
            var file: File? = null
            val storeDirFile = File(storeDir)
            val files = storeDirFile.listFiles()
            // listFiles is taken before the existence check. A missing directory gives null, so
            // the condition still rejects it.
            if (storeDirFile.exists() && files != null && files.isNotEmpty()) {
                val version = frameworkInfo.version
                // A blank version cannot be matched, so the first listed file is used instead.
                if (!version.isBlank()) {
                    for (f in files) {
                        if (isFrameworkFile(f.name, version)) {
                            file = f
                            break
                        }
                    }
                } else {
                    file = files[0]
                }
                // When nothing matches the version, the first file in the directory is used
                // anyway. Which file that is depends on listFiles order.
                if (file == null) {
                    file = files[0]
                }
            }
            if (file == null) return false

            // Clears the streamed temporary file for this version before extraction.
            deleteFrameworkFile(application, storeName, frameworkInfo)

            FLog.d("FrameworkManager", "unzip start")
            val password = frameworkInfo.password
            // A password saved by a local-handler download wins. Otherwise the key is the MD5 of a
            // fixed prefix joined with the framework version, so archives of the same version
            // share a key.
            val key = password.orDefault(MD5Utils.getMD5String("miniprogram${frameworkInfo.version}"))
            // The two null arguments are the optional parameters of AppUnzipper.unzip. The
            // ZipCallback decides which FrameworkCallback method runs.
            AppUnzipper.unzip(
                file.absolutePath,
                targetPath, key, null, null,
                object : ZipCallback {
                    override fun onFailure(msg: String?) {
                        FLog.d("FrameworkManager", "onFailure : $msg")
                        callback?.onFailure()
                    }

                    override fun onSuccess() {
                        FLog.d("FrameworkManager", "onSuccess")
                        // The marker is created only after a successful unzip. It is the same file
                        // name that the streamed path creates in requestFrameworkInfo.
                        File(targetPath, StorageUtil.getUnzipSuccessFileName()).createNewFile()
                        callback?.onSuccess()
                    }
                })
            return true
        }

        /**
         * The Boolean from doInBackground reaches only onUnzipResult. Callers learn the unzip
         * outcome through FrameworkCallback.
         */
        public override fun onPostExecute(result: Boolean) {
            onUnzipResult(result)
        }

        fun onUnzipResult(result: Boolean) {
        }
    }

    companion object {

        /**
         * Matches "framework-<version>.zip" as well as "framework-<version>-<suffix>".
         */
        fun isFrameworkFile(fileName: String, frameworkVersion: String): Boolean {
            // For version "2.1.0", both "framework-2.1.0.zip" and "framework-2.1.0-7.zip" match,
            // because cutting at the last "-" of the second name leaves "framework-2.1.0".
            return fileName == "framework-$frameworkVersion.zip" ||
                fileName.substringBeforeLast("-") == "framework-$frameworkVersion"
        }

        /**
         * Removes only the streamed temporary file for this version. Downloaded zip archives and
         * unzipped directories are left in place.
         */
        fun deleteFrameworkFile(context: Context, finAppletStoreName: String, frameworkInfo: FrameworkInfo) {
            val downloadFile = StorageUtil.getStreamFrameworkDownloadingFile(context, finAppletStoreName, frameworkInfo.version)
            if (downloadFile.exists()) {
                downloadFile.delete()
            }
        }
    }
}
