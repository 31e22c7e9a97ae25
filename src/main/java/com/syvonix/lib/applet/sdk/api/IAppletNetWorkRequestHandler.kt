/*
 * Defines a pluggable delegate for applet requests, file uploads and file downloads. An
 * implementation chooses which of the three APIs it takes over through delegateAPIs, and
 * isAPIDelegated checks a type against that list. Each get...Result method receives the applet
 * info and its JSON parameters. It reports the final status, body, headers or error through
 * ResultDispatchCallback. It also reports streamed data or transfer progress through its second
 * callback.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import org.json.JSONObject

abstract class IAppletNetWorkRequestHandler {
    enum class DelegateNetWorkAPI {
        Request, UploadFile, DownloadFile
    }

    /**
     * All three APIs are delegated by default. For example, an override returning listOf(Request)
     * makes isAPIDelegated false for UploadFile and DownloadFile.
     */
    open fun delegateAPIs(): List<DelegateNetWorkAPI> {
        return listOf(DelegateNetWorkAPI.Request, DelegateNetWorkAPI.UploadFile, DelegateNetWorkAPI.DownloadFile)
    }

    /**
     * Calls delegateAPIs on every check, so an override's list is read afresh each time.
     */
    fun isAPIDelegated(type: DelegateNetWorkAPI): Boolean {
        return delegateAPIs().contains(type)
    }

    abstract fun getRequestResult(
        appInfo: FinAppInfo,
        params: JSONObject,
        resultCallback: ResultDispatchCallback,
        chunkedCallback: ChunkedDispatchCallback
    )

    interface ResultDispatchCallback {
        fun dispatchResult(
            result: DelegateResult,
            statusCode: Int,
            body: String?,
            headers: Map<String, List<String>>?,
            errMsg: String?
        )
    }

    interface ChunkedDispatchCallback {
        fun dispatchChunked(data: ByteArray, isEnd: Boolean)
    }

    abstract fun getUploadFileResult(
        appInfo: FinAppInfo,
        params: JSONObject,
        resultCallback: ResultDispatchCallback,
        progressCallback: ProgressDispatchCallback
    )

    abstract fun getDownloadFileResult(
        appInfo: FinAppInfo,
        params: JSONObject,
        resultCallback: ResultDispatchCallback,
        progressCallback: ProgressDispatchCallback
    )

    /**
     * Receives the progress as a map whose keys are the constants below.
     */
    interface ProgressDispatchCallback {
        fun dispatchProgress(
            progress: Map<String, Any>
        )

        companion object {
            const val progressKey = "progress"
            const val totalBytesSentKey = "totalBytesSent"
            const val totalBytesExpectedToSendKey = "totalBytesExpectedToSend"
            const val taskIdKey = "taskId"
            const val totalBytesWrittenKey = "totalBytesWritten"
            const val totalBytesExpectedToWriteKey = "totalBytesExpectedToWrite"
        }
    }
}
