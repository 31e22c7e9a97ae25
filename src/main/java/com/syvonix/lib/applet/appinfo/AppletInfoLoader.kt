/*
 * Fetches applet metadata either from the store server over Retrofit or from a locally registered
 * handler, and hands back a FinApplet through caller-supplied success and error lambdas. Remote
 * requests go to the plain or the encrypted API depending on storeConfig.encryptServerData.
 * Encrypted requests carry a fresh uuid that the decrypted reply must echo. Each call is enqueued
 * with an inner callback that builds the FinApplet inside runAsync, uses the caller's fallbackApp
 * when the server sends no data, and fills in sequence and hashcode. Network and HTTP failures
 * become error 12003, and they are logged through eventRecorder only for "release" applets.
 */
package com.syvonix.lib.applet.appinfo

import android.annotation.SuppressLint
import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.local.handler.LocalInterfaceAppletHandlerLoader
import com.syvonix.lib.applet.local.handler.toFinStoreApp
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.isNullOr
import com.syvonix.lib.applet.modules.ext.or
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.api.getAppletApi
import com.syvonix.lib.applet.rest.api.getEncryptedAppletApi
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * Holds no mutable request state of its own, so one instance can serve many requests; everything
 * per request travels in method parameters and callback fields.
 */
class AppletInfoLoader(
    private val application: Application,
    private val appConfig: FinAppConfig,
    private val storeConfig: FinStoreConfig
) {

    /**
     * Computed once, on first use, then passed to every store API call below; the local-interface
     * path does not use it.
     */
    private val deviceId by lazy {
        DeviceIdProvider(application).getDeviceId()
    }

    /**
     * Fetched again on each conversion; only its appletStore is used, as an argument to
     * toFinApplet.
     */
    private fun createStoreClient(): StoreManager {
        return StoreManager.getInstance(application)
    }

    /**
     * 根据扫码 code 获取 applet 信息，单次请求
     */
    fun requestAppletByCode(
        codeId: String,
        codeVersion: Int?,
        appType: String,
        mopQrCodeSign: String,
        fallbackApp: FinApplet?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // The encrypted branch differs from the plain one only in the uuid it sets on the request
        // and in the callback that decrypts and checks the reply.
        if (storeConfig.encryptServerData) {
            // The same uuid is put on the request and given to EncryptedAppletInfoCallback, which
            // compares it with the uuid inside the decrypted payload.
            val uuid = UUID.randomUUID().toString()
            // The whole storeConfig is serialized to JSON as the first argument; fallbackApp's
            // hashcode is sent when a fallback exists and null otherwise.
            getEncryptedAppletApi().getEncryptedAppletInfoByCode(
                gSon.toJson(storeConfig),
                deviceId,
                fallbackApp?.hashcode,
                mopQrCodeSign,
                AppletInfoReq(
                    sdkApiServer = storeConfig.apiServer,
                    codeId = codeId,
                    list = listOf(),
                    ext = listOf(AppletInfoReqExt("userId", appConfig.userId)),
                    type = appType
                ).apply {
                    this.uuid = uuid
                    // The uuid is assigned before generateSign runs, so signing sees the request
                    // with its final fields set.
                    generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                }
            ).also {
                // codeId stands in for the applet id when a failure is logged, and codeVersion is
                // used later to fill an unset sequence.
                enqueueEncryptedRequest(codeId, appType, codeVersion, fallbackApp, it, uuid, onSuccess, onError)
            }
        } else {
            getAppletApi().getAppletInfoByCode(
                gSon.toJson(storeConfig),
                deviceId,
                fallbackApp?.hashcode,
                mopQrCodeSign,
                AppletInfoReq(
                    sdkApiServer = storeConfig.apiServer,
                    codeId = codeId,
                    list = listOf(),
                    ext = listOf(AppletInfoReqExt("userId", appConfig.userId)),
                    type = appType
                ).apply {
                    generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                }
            ).also {
                enqueueRequest(codeId, appType, codeVersion, fallbackApp, it, onSuccess, onError)
            }
        }
    }

    /**
     * Resolves the handler class named in appConfig. If none is found it reports error 13021 and
     * returns without contacting anything. Otherwise it asks the handler for the applet, converts
     * the handler's FetchAppletInfo into a FinApplet tagged with the LOCAL_INTERFACE request type,
     * and reports it. When sync is true the caller's thread waits on the latch until the handler
     * calls onSuccess or onError. await has no timeout, so it returns only after one of them runs.
     */
    private fun loadLocalInterfaceApplet(
        appId: String,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        reqParams: Map<String, Any?>?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit,
        sync: Boolean
    ) {
        val localInterfaceAppletHandlerImp =
            LocalInterfaceAppletHandlerLoader.getHandler(appConfig.localInterfaceAppletHandlerClass)
        if (null == localInterfaceAppletHandlerImp) {
            onError(
                ApiError.withError(
                    application.getLocalResString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null),
                    13021
                )
            )
            return
        }
        // A count of 1 means the first onSuccess or onError callback releases any waiting thread.
        val countDownLatch = CountDownLatch(1)
        val apiServer = storeConfig.apiServer
        val callback = object : FinCallback<FetchAppletInfo> {
            override fun onSuccess(result: FetchAppletInfo) {
                // This local val shadows the outer application field inside onSuccess only; the
                // getAppletInfo call below still receives the Application. The final null argument
                // means no hashcode is supplied on this path.
                val application = result.toFinStoreApp().toFinApplet(
                    IFinAppletRequest.Type.LOCAL_INTERFACE.name,
                    createStoreClient().appletStore,
                    appType,
                    apiServer,
                    reqParams,
                    null
                )
                onSuccess(application)
                countDownLatch.countDown()
            }

            override fun onError(errorCode: Int, error: String?) {
                // A null message becomes an empty string, and the handler's errorCode is reused as
                // the HTTP status code.
                val apiError = ApiError.withError(error ?: "", errorCode)
                apiError.httpStatusCode = errorCode
                onError(apiError)
                countDownLatch.countDown()
            }

            // Progress reports from the handler are ignored.
            override fun onProgress(progress: Int, msg: String?) {
            }
        }
        val finAppletRequest = IFinAppletRequest.fromLocalInterface(apiServer, appId)
        // A blank appType leaves whatever type fromLocalInterface set on the request.
        if (appType.isNotBlank()) {
            finAppletRequest.appType = FinAppletType.parse(appType)
        }
        // Extra data and start params are attached before the handler is invoked, so the handler
        // can read them from the request.
        finAppletRequest.setExtraData(reqParams)
        finAppletRequest.setStartParams(startParams)
        localInterfaceAppletHandlerImp.getAppletInfo(
            application,
            finAppletRequest,
            callback
        )
        // In sync mode, block until the handler has reported success or failure
        if (sync) {
            countDownLatch.await()
        }
    }

    /**
     * Chooses one of three routes. Local-interface applets go to the handler without blocking. A
     * "review" applet whose codeVersion passes the isNullOr(0) check is fetched by that version.
     * Everything else goes to the gray-version endpoint together with grayConfigs. Each remote
     * route picks the encrypted or plain API from storeConfig.encryptServerData, and every route
     * ends in exactly one onSuccess or onError, apart from the uncaught throws noted in the
     * callbacks.
     */
    fun requestAppletInfo(
        isLocalInterface: Boolean,
        appId: String,
        appType: String,
        codeVersion: Int?,
        fallbackApp: FinApplet?,
        grayConfigs: List<GrayAppletVersionConfig>?,
        startParams: FinAppInfo.StartParams?,
        reqParams: Map<String, Any?>?,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        if (isLocalInterface) {
            loadLocalInterfaceApplet(
                appId,
                appType,
                startParams,
                reqParams,
                onSuccess,
                onError,
                false
            )
        } else if (appType == "review" && !codeVersion.isNullOr(0)) {
            // A review applet with a concrete version is fetched by that version
            if (storeConfig.encryptServerData) {
                val uuid = UUID.randomUUID().toString()
                getEncryptedAppletApi().getEncryptedAppletInfoByVersion(
                    gSon.toJson(storeConfig),
                    deviceId,
                    AppletInfoVersionReq(appId, codeVersion!!, appConfig.userId).apply {
                        this.uuid = uuid
                        generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                    }
                ).also {
                    enqueueEncryptedRequest(appId, appType, codeVersion, fallbackApp, it, uuid, onSuccess, onError)
                }
            } else {
                getAppletApi().getAppletInfoByVersion(
                    gSon.toJson(storeConfig),
                    deviceId,
                    appId,
                    codeVersion!!
                ).also {
                    enqueueRequest(appId, appType, codeVersion, fallbackApp, it, onSuccess, onError)
                }
            }
        } else {
            // Unlike the review branch, both gray requests send fallbackApp's hashcode.
            if (storeConfig.encryptServerData) {
                val uuid = UUID.randomUUID().toString()
                getEncryptedAppletApi().getEncryptedGrayAppletInfo(
                    gSon.toJson(storeConfig),
                    deviceId,
                    fallbackApp?.hashcode,
                    GrayAppletVersionReq(
                        appId,
                        grayConfigs ?: emptyList(),
                        Exp()
                    ).apply {
                        this.uuid = uuid
                        // The encrypted gray request is signed with generateSignV2, while the
                        // plain one is signed with generateSign.
                        generateSignV2(storeConfig.sdkSecret, storeConfig.cryptType)
                    }
                ).also {
                    enqueueEncryptedRequest(appId, appType, codeVersion, fallbackApp, it, uuid, onSuccess, onError)
                }
            } else {
                getAppletApi().getGrayAppletInfo(
                    gSon.toJson(storeConfig),
                    deviceId,
                    fallbackApp?.hashcode,
                    GrayAppletVersionReq(
                        appId,
                        grayConfigs ?: emptyList(),
                        Exp()
                    ).apply {
                        generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                    }
                ).also {
                    enqueueRequest(appId, appType, codeVersion, fallbackApp, it, onSuccess, onError)
                }
            }
        }
    }

    /**
     * Forwards a failure event to eventRecorder only when appletType is exactly "release"; for any
     * other type, such as "review", the call returns without recording. In this class the callers
     * pass empty strings for appletVersion, frameworkVersion and organId and false for isFromCode.
     */
    fun recordAppletEvent(
        appletId: String,
        appletVersion: String,
        codeVersion: Int,
        appletType: String,
        isFromCode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long
    ) {
        if (appletType != "release") {
            return
        }

        eventRecorder.recordAppletInfoFailEvent(
            appletId,
            appletVersion,
            codeVersion,
            isFromCode,
            frameworkVersion,
            organId,
            apiUrl,
            url,
            desc,
            timestamp
        )
    }

    /**
     * Fills sequence only when it is still 0 and codeVersion is not null. For example, sequence 0
     * with codeVersion 7 becomes 7, while sequence 3 stays 3. A null applet is ignored.
     */
    private fun applySequence(applet: FinApplet?, codeVersion: Int?) {
        if (applet != null && applet.sequence == 0) {
            if (codeVersion != null) {
                applet.sequence = codeVersion
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun enqueueEncryptedRequest(
        codeId: String,
        appType: String,
        codeVersion: Int?,
        fallbackApp: FinApplet?,
        call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
        uuid: String,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // request() only builds the request without sending it; the URL is captured here so that
        // failure events can name the endpoint.
        val url = call.request().url().toString()
        // A mutable holder shared with the callback, which writes the failure text into it just
        // before logging the event.
        val failReason = Ref.ObjectRef<String>()
        call.enqueue(EncryptedAppletInfoCallback(uuid, appType, onError, fallbackApp, codeVersion, onSuccess, failReason, codeId, url))
    }

    @SuppressLint("CheckResult")
    private fun enqueueRequest(
        appId: String,
        appType: String,
        codeVersion: Int?,
        fallbackApp: FinApplet?,
        call: Call<ApiResponse<FinStoreApp>>,
        onSuccess: (FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        val url = call.request().url().toString()
        val failReason = Ref.ObjectRef<String>()
        call.enqueue(AppletInfoCallback(appType, fallbackApp, codeVersion, onSuccess, onError, failReason, appId, url))
    }

    /**
     * Handles replies from the plain API. Every outcome ends in exactly one call to onSuccess or
     * onError, except when the throws described below occur.
     */
    inner class AppletInfoCallback(
        private val appType: String,
        private val fallbackApp: FinApplet?,
        private val codeVersion: Int?,
        private val onSuccess: (FinApplet) -> Unit,
        private val onError: (ApiError) -> Unit,
        private val failReason: Ref.ObjectRef<String>,
        private val appId: String,
        private val url: String
    ) : Callback<ApiResponse<FinStoreApp>> {

        /**
         * Both branches report the same 12003 error to the caller; only the text recorded for the
         * event differs.
         */
        override fun onFailure(
            call: Call<ApiResponse<FinStoreApp>>,
            t: Throwable
        ) {
            if (t is SocketTimeoutException) {
                // A timeout whose message is null or blank is recorded as "Socket timeout".
                failReason.element = t.localizedMessage.takeUnless { it.isNullOrBlank() } ?: "Socket timeout"
                onError(
                    ApiError.withError(
                        application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                        12003
                    )
                )
            } else {
                // Any other throwable with a null message is recorded as an empty string.
                failReason.element = t.localizedMessage ?: ""
                onError(
                    ApiError.withError(
                        application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                        12003
                    )
                )
            }
            // Failures are logged under the request's appId; recordAppletEvent drops the record
            // unless appType is "release".
            recordAppletEvent(
                appId,
                "",
                codeVersion.or(-1),
                appType,
                false,
                "",
                "",
                storeConfig.apiServer,
                url,
                failReason.element,
                System.currentTimeMillis()
            )
        }

        @SuppressLint("StaticFieldLeak")
        override fun onResponse(
            call: Call<ApiResponse<FinStoreApp>>,
            response: Response<ApiResponse<FinStoreApp>>
        ) {
            // Building the applet touches the applet store, so it runs inside runAsync rather than
            // directly in the network callback.
            runAsync {
                if (response.isSuccessful) {
                    // A successful status is assumed to carry a body; a null body throws here
                    // inside runAsync.
                    val apiResponse = response.body()!!
                    val storeApp = apiResponse.data
                    // When data is null no conversion happens and the caller's fallbackApp is used
                    // unchanged.
                    val finApplet = storeApp?.toFinApplet(
                        null,
                        createStoreClient().appletStore,
                        appType,
                        storeConfig.apiServer,
                        null,
                        apiResponse.hashcode
                    )
                        ?: fallbackApp

                    applySequence(finApplet, codeVersion)
                    // The response hashcode replaces the applet's hashcode, including when the
                    // applet is the fallback.
                    finApplet?.hashcode = apiResponse.hashcode

                    // Requires that either the response data or fallbackApp is non-null; if both
                    // are null this throws instead of reporting an error.
                    onSuccess(finApplet!!)
                } else {
                    // The raw HTTP error is converted, and translateSpecificError is given 12003
                    // and the localized "get applet info failed" text.
                    val error = ApiError.convert(response).translateSpecificError(
                        12003,
                        application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                        application
                    )
                    onError(error)
                    // The translated body error becomes the recorded reason, so the event holds
                    // the server's text and not the localized message.
                    failReason.element = error.bodyError
                    recordAppletEvent(
                        appId,
                        "",
                        codeVersion.or(-1),
                        appType,
                        false,
                        "",
                        "",
                        storeConfig.apiServer,
                        url,
                        failReason.element,
                        System.currentTimeMillis()
                    )
                }
            }
        }
    }

    /**
     * Same flow as AppletInfoCallback, but the payload is decrypted and checked against the
     * request's uuid before conversion. Failures are logged under codeId, which holds either a
     * scan code or an applet id depending on the caller. Note that the constructor takes its
     * arguments in a different order from AppletInfoCallback.
     */
    inner class EncryptedAppletInfoCallback(
        private val uuid: String,
        private val appType: String,
        private val onError: (ApiError) -> Unit,
        private val fallbackApp: FinApplet?,
        private val codeVersion: Int?,
        private val onSuccess: (FinApplet) -> Unit,
        private val failReason: Ref.ObjectRef<String>,
        private val codeId: String,
        private val url: String
    ) : Callback<ApiResponse<EncryptInfo<FinStoreApp>>> {

        override fun onFailure(
            call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
            t: Throwable
        ) {
            // Both branches report the same 12003 error to the caller; only the text recorded for
            // the event differs.
            if (t is SocketTimeoutException) {
                failReason.element = t.localizedMessage.takeUnless { it.isNullOrBlank() } ?: "Socket timeout"
                // The recorded event text follows the same rules as in
                // AppletInfoCallback.onFailure.
                onError(
                    ApiError.withError(
                        application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                        12003
                    )
                )
            } else {
                failReason.element = t.localizedMessage ?: ""
                onError(
                    ApiError.withError(
                        application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                        12003
                    )
                )
            }
            recordAppletEvent(
                codeId,
                "",
                codeVersion.or(-1),
                appType,
                false,
                "",
                "",
                storeConfig.apiServer,
                url,
                failReason.element,
                System.currentTimeMillis()
            )
        }

        @SuppressLint("StaticFieldLeak")
        override fun onResponse(
            call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
            response: Response<ApiResponse<EncryptInfo<FinStoreApp>>>
        ) {
            runAsync {
                if (response.isSuccessful) {
                    val apiResponse = response.body()!!
                    val encryptData = apiResponse.data
                    // Three outcomes. If encrypted data is present it is decrypted and must carry
                    // this request's uuid. If data is null, the caller's fallbackApp is used
                    // unchanged. If the uuid does not match, onError is reported and the callback
                    // ends there.
                    val finApplet = if (encryptData != null) {
                        // Decrypted with storeConfig.sdkSecret, the same secret used to sign the
                        // outgoing request.
                        val decryptInfo = encryptData.decryptInfo(storeConfig.sdkSecret, FinStoreApp::class.java)
                        // The decrypted payload must answer this request's uuid
                        if (decryptInfo.uuid == uuid) {
                            // A matching uuid with null data throws here instead of falling back
                            // to fallbackApp.
                            val storeApp = decryptInfo.data!!
                            storeApp.toFinApplet(
                                null,
                                createStoreClient().appletStore,
                                appType,
                                storeConfig.apiServer,
                                null,
                                apiResponse.hashcode
                            )
                        } else {
                            // A uuid mismatch is reported as 12006 with status 500 and, unlike
                            // HTTP failures, no event is recorded.
                            val error = ApiError.withError(
                                application.getLocalResString(R.string.fin_applet_error_code_applet_info_decrypt_failed).orDefault(),
                                12006
                            )
                            error.httpStatusCode = 500
                            onError(error)
                            return@runAsync
                        }
                    } else {
                        fallbackApp
                    }

                    // Runs only on the decrypted or fallback path, because a uuid mismatch returns
                    // from runAsync earlier.
                    applySequence(finApplet, codeVersion)
                    finApplet?.hashcode = apiResponse.hashcode

                    // As in the plain callback, a null payload together with a null fallbackApp
                    // throws here.
                    onSuccess(finApplet!!)
                } else {
                    // HTTP errors are handled as in the plain callback: translated to 12003,
                    // reported, then logged if the applet is a release applet.
                    val error = ApiError.convert(response).translateSpecificError(
                        12003,
                        application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                        application
                    )
                    onError(error)
                    failReason.element = error.bodyError
                    recordAppletEvent(
                        codeId,
                        "",
                        codeVersion.or(-1),
                        appType,
                        false,
                        "",
                        "",
                        storeConfig.apiServer,
                        url,
                        failReason.element,
                        System.currentTimeMillis()
                    )
                }
            }
        }
    }

}
