/*
 * Implements the applet downloadFile API. It checks the requested save path, picks a temporary or
 * user directory, and then either hands the request to a configured delegate handler or runs it
 * through OkHttp. The OkHttp path validates the URL and domain, merges headers, and attaches a
 * throttled progress listener. It also registers the Call in requests so that abort and abortAll
 * can cancel it. Results flow through DownloadCallback, which emits a headers event, streams the
 * body into a file kept inside the chosen directory, and posts success or failure through
 * AppHandler.
 */
package com.syvonix.lib.applet.api.network

import android.content.Context
import android.text.TextUtils
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interceptor.NetworkInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.ignoreCertAuth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.Headers
import com.syvonix.lib.applet.utils.AppHandler
import com.syvonix.lib.applet.utils.HeaderUtils
import com.syvonix.lib.applet.utils.JsonUtils
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.RefererUtils
import com.syvonix.lib.applet.utils.ResponseUtils
import com.syvonix.lib.applet.utils.IOUtils
import com.syvonix.lib.applet.utils.addProgressListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONException
import org.json.JSONObject

class DownloadModuleHandler(
    private val context: Context,
    private val mApiListener: ApiListener
) {

    /**
     * In-flight calls keyed by requestId (the taskId, or a timestamp when none is given). An entry
     * is added just before enqueue and removed on response, failure or abort. The progress
     * listener also reads the map to decide whether a task is still live.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    private val tempDirProvider by lazy { AppletTempDirProvider.createByAppConfig(context, mApiListener.appConfig) }
    private val usrDirProvider by lazy { AppletUsrDirProvider.createByAppConfig(context, mApiListener.appConfig) }

    fun downloadFile(event: String, param: JSONObject, callback: ICallback) {
        val appConfig = (context as FinAppHomeActivity).finAppletContainer.getFinAppConfig()
        val finAppInfo = context.mFinAppInfo
        val filePath = param.optString("filePath")
        val taskId = param.optString("taskId")
        if (!filePath.isNullOrEmpty() &&
            !filePath.startsWith("finfile://usr/")
        ) {
            val msg = "permission denied, open $filePath"
            callback.fail(msg)
            return
        }
        var dir = tempDirProvider.getDirForWrite().absolutePath
        // A filePath switches the target from the temp directory to the usr directory. The
        // relative part after the prefix is resolved inside that directory later.
        if (!filePath.isNullOrEmpty()) {
            dir = usrDirProvider.getDirForWrite().absolutePath
        }

        if (TextUtils.isEmpty(dir)) {
            callback.onFail()
            return
        }

        // The delegate receives the raw params. The URL, timeout, domain and header handling below
        // therefore apply only to the built-in OkHttp path.
        getDownloadHandler(event, appConfig)?.let {
            downloadByHandler(it, finAppInfo, param, callback, taskId, filePath, dir)
            return
        }

        val url = param.optString("url")

        if (url.isNullOrBlank()) {
            callback.onFail()
            return
        }

        var timeout = param.optLong("timeout")

        // Zero, negative or missing timeouts become 60000 ms. The same value is used for the
        // connect, read and write timeouts.
        if (timeout <= 0) {
            timeout = 60 * 1000L
        }

        if (!URLUtil.isValidUrl(url)) {
            callback.onFail(event.apiFail("Not a web url($url)"))
            return
        }

        val domainChecker = (mApiListener.appContext as FinAppContextInner).getDomainChecker()
        // Without a domain checker the request cannot be vetted, so it fails with no message.
        if (domainChecker == null) {
            callback.onFail()
            return
        }
        val domainResult = domainChecker.checkDomain(url)
        if (!domainResult.isAllowed()) {
            callback.illegalDomain(event, domainResult)
            return
        }

        val customHeader = param.optJSONObject("header")

        // Header precedence by insertion order: User-Agent first, then app config headers, then
        // the caller's header object. Each later map overwrites equal keys, so a caller can
        // replace the User-Agent.
        val headerMap = mutableMapOf<String, String>()
        headerMap["User-Agent"] = UserAgentProvider.getUserAgent()
        appConfig.header?.let {
            headerMap.putAll(it)
        }

        headerMap.putAll(JsonUtils.toMap(customHeader))

        val referer = RefererUtils.getReferer(finAppInfo)
        // The applet Referer is added only when HeaderUtils finds none already set, and only if it
        // is non-empty.
        if (!HeaderUtils.containsHeader(headerMap, "Referer")) {
            if (referer.isNotEmpty()) headerMap["Referer"] = referer
        }


        val requestHeaders = Headers.of(headerMap)
        val request = Request.Builder()
            .headers(requestHeaders)
            .url(url)
            .build()

        val clientBuilder = mApiListener.appContext.okHttpUtil.getClient().addProgressListener(object : ProgressListener {

            private var lastUpdateTime = 0L

            override fun onProgress(bytesWritten: Long, totalBytes: Long, done: Boolean) {
                // Updates are throttled to one per 200 ms, but the final (done) update is always
                // let through.
                if (System.currentTimeMillis() - lastUpdateTime < 200 && !done) {
                    return
                }
                lastUpdateTime = System.currentTimeMillis()

                // Nothing is posted once the task has left requests, for example after abort or
                // completion.
                if (requests.containsKey(taskId)) {
                    val responseMap = mutableMapOf<String, Any>()
                    responseMap["taskId"] = taskId
                    // Example: 512 of 2048 bytes gives 25. An unknown length of -1 makes the
                    // quotient negative, which is clamped to 0.
                    val progress = (bytesWritten * 100 / if (totalBytes != 0L) totalBytes else 1L).let { if (it < 0) 0L else it }

                    responseMap["progress"] = progress
                    responseMap["totalBytesWritten"] = bytesWritten
                    responseMap["totalBytesExpectedToWrite"] = totalBytes.let { if (it < 0) 0L else it }

                    // The JS event is posted through AppHandler's handler rather than sent from
                    // the OkHttp thread running the listener.
                    AppHandler.getHandler().post {
                        (context as FinAppHomeActivity)
                            .subscribeHandler(
                                "onTaskProgressUpdate",
                                gSon.toJson(responseMap),
                                0, null
                            )
                    }
                }
            }
        }).newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .addInterceptor(NetworkInterceptor())

        // When the config asks for it, ignoreCertAuth is applied to this one client builder.
        if (appConfig.isIgnoreWebviewCertAuth) {
            clientBuilder.ignoreCertAuth()
        }
        val call = clientBuilder.build().newCall(request)

        // Without a taskId, fall back to a timestamp-based id
        val requestId = if (taskId.isNullOrEmpty()) {
            System.currentTimeMillis().toString()
        } else {
            taskId
        }
        // The call is registered before enqueue so that abort can cancel it and the progress
        // listener sees its key from the first byte.
        requests[requestId] = call
        call.enqueue(DownloadCallback(callback, event, requestId, taskId, filePath, dir))
    }

    /**
     * Sends onTaskHeadersReceived to the page before the result is delivered. The JSON is built
     * inside the posted runnable, so it is assembled on AppHandler's thread.
     */
    private fun onHeadersReceived(statusCode: Int, response: DownloadResponse, taskId: String) {
        val header = response.header
        val cookies = response.cookies
        AppHandler.getHandler().post {
            val json = JSONObject().put("statusCode", statusCode).put("taskId", taskId)
                .put("header", header)
                .put("cookies", cookies).toString()
            (context as? FinAppHomeActivity)
                ?.subscribeHandler(
                    "onTaskHeadersReceived", json,
                    0, null
                )
        }
    }

    private fun downloadByHandler(
        handler: IAppletNetWorkRequestHandler,
        info: FinAppInfo,
        param: JSONObject,
        callback: ICallback,
        taskId: String,
        filePath: String,
        dir: String,
    ) {
        // Result and progress from the delegate are adapted to the same events and result shape as
        // the OkHttp path.
        handler.getDownloadFileResult(info, param, object :
            IAppletNetWorkRequestHandler.ResultDispatchCallback {
            override fun dispatchResult(
                delegateResult: DelegateResult,
                statusCode: Int,
                responseFilePath: String?,
                header: Map<String, List<String>>?,
                errMsg: String?
            ) {
                if (delegateResult != DelegateResult.SUCCESS) {
                    callback.fail(errMsg.orEmpty())
                    return
                }
                // A successful delegate result must still name a file, or the call fails.
                if (responseFilePath.isNullOrEmpty()) {
                    callback.fail("downloadFile path is not empty")
                    return
                }
                try {
                    val file = File(responseFilePath)
                    if (file.exists() && file.isFile) {
                        // Missing delegate headers are treated as an empty map, so the headers
                        // event is still sent.
                        val response = HeaderConverter.headersToJson(header ?: mapOf())
                        onHeadersReceived(statusCode, response, taskId)
                        // The delegate's file is copied, overwriting any existing file, into the
                        // chosen directory under the same naming rules as OkHttp downloads. A
                        // rejected path throws IOException, which the catch below reports as a
                        // failure.
                        val tempName = buildFilePath(file.name, filePath)
                        val copyFile = resolveInDir(dir, tempName)
                        file.copyTo(copyFile, true)
                        val customFilePath = buildFileUri(copyFile, filePath)
                        postSuccess(
                            customFilePath, statusCode,
                            filePath, response, callback
                        )
                    } else {
                        callback.fail("downloadFile is not exists")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.fail(e.message.orEmpty())
                }
            }
        }, object : IAppletNetWorkRequestHandler.ProgressDispatchCallback {
            override fun dispatchProgress(progressInfo: Map<String, Any>) {
                AppHandler.getHandler().post {
                    (context as? FinAppHomeActivity)
                        ?.subscribeHandler(
                            "onTaskProgressUpdate",
                            gSon.toJson(progressInfo),
                            0,
                            null
                        )
                }
            }
        })
    }

    /**
     * Delivery of the final result is queued on AppHandler's handler instead of running on the
     * calling thread.
     */
    private fun postSuccess(
        tempFilePath: String?,
        statusCode: Int,
        filePath: String,
        response: DownloadResponse,
        callback: ICallback,
    ) {
        AppHandler.getHandler().post(
            SuccessTask(
                tempFilePath,
                statusCode,
                response,
                filePath,
                callback
            )
        )
    }

    private fun buildFilePath(fileName: String, filePath: String): String {
        val tempName = "tmp_${System.currentTimeMillis()}$fileName"
        return if (filePath.isNotEmpty()) {
            filePath.substringAfter("finfile://usr/")
        } else {
            tempName
        }
    }

    /**
     * Both paths are canonicalised before comparison, so names like "../x" or "" that resolve
     * outside, or to, the base directory are rejected with IOException.
     */
    private fun resolveInDir(dir: String, name: String): File {
        val base = File(dir).canonicalFile
        val target = File(base, name).canonicalFile
        if (!target.path.startsWith(base.path + File.separator)) {
            throw IOException("permission denied, open $name")
        }
        return target
    }

    private fun buildFileUri(file: File?, filePath: String): String? {
        return if (file != null && file.exists()) {
            var customFilePath = "finfile://${file.name}"
            if (filePath.isNotEmpty()) {
                customFilePath = "finfile://usr/${file.name}"
            }
            customFilePath
        } else {
            null
        }
    }

    private fun getDownloadHandler(
        event: String,
        appletConfig: FinAppConfig
    ): IAppletNetWorkRequestHandler? {
        val networkHandler = NetworkRequestHandlerLoader.loadNetworkRequestHandler(
            appletConfig.netWorkRequestHandlerClass
        )
        // Delegation applies only to the "downloadFile" event, and only when the loaded handler
        // declares DownloadFile as delegated.
        if (event == "downloadFile" && networkHandler != null &&
            networkHandler.isAPIDelegated(
                IAppletNetWorkRequestHandler.DelegateNetWorkAPI.DownloadFile
            )
        ) {
            return networkHandler
        }
        return null
    }

    /**
     * Cancelling makes OkHttp call onFailure with a canceled call, which FailureTask reports as
     * "abort" unless the error is UnknownHostException.
     */
    fun abort(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    fun abortAll() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    /**
     * Builds the success JSON on AppHandler's thread. It returns the caller's filePath when one
     * was given, otherwise the finfile temp URI.
     */
    private class SuccessTask(
        private val tempFilePath: String?,
        private val statusCode: Int,
        private val response: DownloadResponse,
        private val filePath: String,
        private val callback: ICallback
    ) : Runnable {

        override fun run() {
            // A null or blank URI means the file was not written or found, so the task reports a
            // generic failure.
            if (!tempFilePath.isNullOrBlank()) {
                val obj = JSONObject()
                try {
                    obj.put("statusCode", statusCode)
                    obj.put("header", response.header)
                    obj.put("cookies", response.cookies)
                    if (filePath.isNotEmpty()) {
                        obj.put("filePath", filePath)
                    } else {
                        obj.put("tempFilePath", tempFilePath)
                    }
                    callback.onSuccess(obj)
                    return
                } catch (e: JSONException) {
                    FLog.e(TAG, "downloadFile assemble result exception!")
                }
            }
            callback.onFail()
        }

    }

    /**
     * OkHttp callback for one download. It removes its requestId from requests once the outcome
     * has been handed off.
     */
    inner class DownloadCallback(
        private val callback: ICallback,
        private val event: String,
        private val requestId: String,
        private val taskId: String,
        private val filePath: String,
        private val dir: String,
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            // The failure is reported on AppHandler's handler, and the entry is removed right
            // after posting.
            AppHandler.getHandler().post(FailureTask(e, call))
            requests.remove(requestId)
        }

        /**
         * The body is saved whatever the status code; the status code is only passed along in the
         * headers event and the result.
         */
        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code()
            val responseHeaders = response.headers()
            val header = HeaderConverter.headersToJson(HeaderConverter.toMapHeaders(responseHeaders))
            onHeadersReceived(statusCode, header, taskId)
            val file = writeResponseBody(response)
            val customFilePath = buildFileUri(file, filePath)
            postSuccess(customFilePath, statusCode, filePath, header, callback)
            requests.remove(requestId)
        }

        /**
         * Streams the body in 4 KB chunks until read returns -1. An IOException, including a
         * rejected target path, yields null. Both streams are closed in every case.
         */
        private fun writeResponseBody(response: Response): File? {
            val fileName = ResponseUtils.getFileName(response)
            val tempName = buildFilePath(fileName, filePath)
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            try {
                inputStream = response.body()!!.byteStream()
                val downloadFile = resolveInDir(dir, tempName)
                outputStream = FileOutputStream(downloadFile)
                val buff = ByteArray(4 * 1024)
                var len: Int
                while (true) {
                    len = inputStream.read(buff)
                    if (len < 0) {
                        break
                    }
                    outputStream.write(buff, 0, len)
                }
                outputStream.flush()
                return downloadFile
            } catch (e: IOException) {
                return null
            } finally {
                IOUtils.closeQuietly(inputStream, outputStream)
            }
        }

        inner class FailureTask(
            private val exception: IOException,
            private val call: Call,
        ) : Runnable {
            override fun run() {
                // Branch order matters: an unknown host is reported before a cancellation check,
                // and cancellation before timeouts. An aborted call that also timed out is
                // therefore reported as "abort".
                when {
                    exception is UnknownHostException -> {
                        callback.unknownHost("downloadFile:fail download fail:")
                    }
                    call.isCanceled() -> {
                        callback.fail("abort")
                    }
                    exception is SocketTimeoutException -> {
                        callback.fail("fail:time out")
                    }
                    exception is SSLPeerUnverifiedException -> {
                        val errMsg = event.apiFail(exception)
                        callback.onFail(errMsg)
                    }
                    else -> {
                        callback.fail(exception.message.orEmpty())
                    }
                }
                FLog.e(TAG, "download onFailure : ${exception.localizedMessage}")
            }
        }
    }

    companion object {
        private const val TAG = "DownloadModuleHandler"

    }
}
