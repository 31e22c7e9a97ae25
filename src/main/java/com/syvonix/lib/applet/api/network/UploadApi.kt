/*
 * Runs the applet "uploadFile" call: it checks the file path and target, then either hands the
 * upload to a host network handler or sends a multipart POST through OkHttp. Progress, received
 * headers and the result go out as page events or callbacks, all posted to HANDLER and tagged with
 * the taskId. Calls in flight sit in `requests` so that cancelTask and onDestroy can cancel them,
 * and each call's callback removes its own entry. invoke casts the context to FinAppHomeActivity,
 * so it must be called with that activity.
 */
package com.syvonix.lib.applet.api.network

import android.content.Context
import android.text.TextUtils
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interceptor.NetworkInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.ignoreCertAuth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.utils.AssetUtil
import com.syvonix.lib.applet.utils.HeaderUtils
import com.syvonix.lib.applet.utils.JsonUtils
import com.syvonix.lib.applet.utils.RefererUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.ProgressRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLConnection
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException

class UploadApi(context: Context?, private val mApiListener: ApiListener) : BaseApi(context) {
    override fun apis(): Array<String> {
        return arrayOf("uploadFile")
    }

    /**
     * Built from the app's shared client on first use, with 60 s timeouts and NetworkInterceptor
     * added, so the isIgnoreWebviewCertAuth flag is read once, when the first upload runs.
     */
    private val okHttpClient by lazy {
        mApiListener.appContext.okHttpUtil.client.newBuilder()
                .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                .readTimeout(60000L, TimeUnit.MILLISECONDS)
                .writeTimeout(60000L, TimeUnit.MILLISECONDS)
                .addInterceptor(NetworkInterceptor())
                .apply {
                    if (mApiListener.appContext.finAppConfig.isIgnoreWebviewCertAuth) {
                        ignoreCertAuth()
                    }
                }
                .build()
    }

    /**
     * A concurrent map because OkHttp callbacks remove entries on dispatcher threads while invoke
     * and cancelTask use it elsewhere. A later upload with the same key overwrites the earlier
     * entry.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("UploadModule", "invoke $param")
        var filePath = param.optString("filePath")
        val taskId = param.optString("taskId")
        val name = param.optString("name")

        // name is the multipart field name of the file part, so the call cannot be built without
        // it.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(name)) {
            callback.onFail()
            return
        }

        filePath = resolveFilePath(filePath)
        // The raw path is passed as well because resolveFilePath strips the "file:" prefix, and
        // only the raw value shows whether the extra "file:" rule applies.
        if (!isUploadable(param.optString("filePath"), filePath)) {
            callback.onFail(apiFail(event, "file not found"))
            return
        }

        // The cast throws ClassCastException for any other context. This local shadows the
        // inherited context for the rest of invoke.
        val context: FinAppHomeActivity = context as FinAppHomeActivity
        val finAppConfig = context.finAppletContainer.finAppConfig
        val finAppInfo = context.mFinAppInfo
        val handler = findDelegateHandler(event, finAppConfig)

        // The host app may take over the upload through its own network handler
        if (handler != null) {
            // The delegated route skips the url, domain, header and timeout handling below.
            performUpload(param, filePath, handler, finAppInfo, taskId, callback)
            return
        }

        val url = param.optString("url")
        val checker = (mApiListener.appContext as FinAppContextInner).getDomainChecker()
        if (checker == null) {
            callback.onFail()
            return
        }
        if (url.isNullOrEmpty()) {
            fail(callback, "url is null or nil")
            return
        } else if (!URLUtil.isValidUrl(url)) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }
        val domain = checker.checkDomain(url)
        if (!domain.isAllowed()) {
            illegalDomain(callback, event, domain)
            return
        }

        val headers = param.optJSONObject("header")
        val formData = param.optJSONObject("formData")
        // optLong gives 0 when timeout is absent, and buildClient treats 0 as "use the default 60
        // s client".
        val timeout = param.optLong("timeout")

        val formDataMap = JsonUtils.toMap(formData)

        // Later puts win. If the config header sets "User-Agent: X", that replaces the default,
        // and a "User-Agent: Y" in the call's header replaces X.
        val headerMap = mutableMapOf(
            "User-Agent" to UserAgentProvider.getUserAgent()
        )
        finAppConfig.header?.let {
            headerMap.putAll(it)
        }
        headerMap.putAll(JsonUtils.toMap(headers))

        val referer = RefererUtils.getReferer(finAppInfo)

        if (!HeaderUtils.containsHeader(headerMap, "Referer") && referer.isNotEmpty()) {
            headerMap["Referer"] = referer
        }

        // Headers.of throws IllegalArgumentException on a name or value with characters OkHttp
        // rejects.
        val requestHeaders = Headers.of(headerMap)

        val file = File(filePath)
        // The content type is guessed from the extension alone: "a.png" gives image/png, and an
        // unknown extension falls back to application/octet-stream.
        val contentType = URLConnection.guessContentTypeFromName(filePath) ?: "application/octet-stream"
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)

        // Form fields are added before the file, so they come before it in the body.
        formDataMap.forEach { (name, value) ->
            builder.addFormDataPart(name, value)
        }

        // The file part uses the call's name as its field name and the file's own name as the
        // filename.
        builder.addFormDataPart(name, file.name, RequestBody.create(MediaType.parse(contentType), file))

        val newBody = builder.build()
        val progressListener = object : ProgressListener {
            // Starts at 0, so the first callback always passes the 200 ms gate.
            private var lastUpdate: Long = 0

            override fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                // Report at most every 200 ms, but always report completion
                val currentTime = System.currentTimeMillis()
                // After a report at t=0, callbacks at 100 ms and 150 ms are dropped and one at 250
                // ms is reported.
                if (currentTime - lastUpdate < 200 && !done) {
                    return
                }

                lastUpdate = System.currentTimeMillis()
                // The call is stored under requestKey. When taskId is empty that key is a
                // timestamp, so this lookup fails and no progress events are sent. Once a call is
                // cancelled or finished, its progress events stop too.
                if (!requests.containsKey(taskId)) {
                    return
                }
                val result = mutableMapOf<String, Any>(
                        "taskId" to taskId
                )
                // Integer percent by Long division: 512 of 2048 bytes gives 25. A contentLength of
                // 0 makes this division throw.
                result["progress"] = 100 * bytesWritten / contentLength
                result["totalBytesSent"] = bytesWritten
                result["totalBytesExpectedToSend"] = contentLength

                // onProgress runs on the thread writing the body, so the event is handed to
                // HANDLER instead of being sent from there.
                HANDLER.post {
                    context.subscribeHandler("onTaskProgressUpdate", gSon.toJson(result), 0, null)
                }
            }
        }
        val request = Request.Builder()
                .headers(requestHeaders)
                .url(url)
                .post(ProgressRequestBody(newBody, progressListener))
                .build()

        val client = buildClient(timeout)

        // When a Cookie header was given, an interceptor added after the existing ones sets it
        // again on the outgoing request, replacing any Cookie value earlier interceptors put
        // there.
        val cookieString = requestHeaders["Cookie"]
        val finalClient = if (cookieString.isNullOrEmpty())
            client
        else client.newBuilder()
                .addInterceptor(CookieInterceptor(cookieString))
                .build()
        val call = finalClient.newCall(request)
        // Without a taskId the call is keyed by the current time in milliseconds, so cancelTask
        // cannot reach it by taskId.
        val requestKey = if (!taskId.isNullOrEmpty()) taskId else System.currentTimeMillis().toString()
        requests[requestKey] = call
        call.enqueue(UploadCallback(callback, event, requestKey, taskId))
    }

    /**
     * Cancelled calls still reach UploadCallback.onFailure, which reports "abort" unless the
     * failure was an UnknownHostException.
     */
    override fun onDestroy() {
        for (call in requests.values) {
            call.cancel()
        }
        requests.clear()
    }

    /**
     * An unknown taskId does nothing. A cancelled call fails through FailureRunnable with "abort".
     */
    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    private fun resolveFilePath(filePath: String): String {
        return when {
            filePath.startsWith("finfile://") -> AbsAppletDirProvider.convertFinFilePath(context, mApiListener.appConfig, filePath)
            filePath.startsWith("file:") -> filePath.substring(5)
            context is FinAppHomeActivity && AppletCacheManager.isCached((context as FinAppHomeActivity).appId) -> {
                val context: FinAppHomeActivity = context as FinAppHomeActivity
                val streamFile = AssetUtil.extractAssetFile(context, filePath, context.mAppConfig)
                streamFile.absolutePath
            }
            else -> "${mApiListener.appConfig.getMiniAppSourcePath(context)}${filePath}"
        }
    }

    /**
     * A file in the applet's own folders; a "file:" path may also name one outside the host's
     * private storage, such as a picked image that could not be copied to the temp folder.
     */
    private fun isUploadable(rawPath: String, path: String): Boolean {
        val appConfig = mApiListener.appConfig
        val ownDirs = listOf(
            StorageUtil.getAppletDir(context, appConfig.finAppletStoreName, appConfig.appId),
            StorageUtil.getAppletDirByVersion(context, appConfig.finAppletStoreName, appConfig.frameworkVersion, appConfig.appId)
        )
        // Either the path is inside one of the applet's two folders, or it came as "file:" and
        // lies outside the host's dataDir. For example, "file:/sdcard/a.jpg" passes, while "file:"
        // plus a path under dataDir but outside the applet folders fails.
        return ownDirs.any { isInsideDir(it, path) } ||
                rawPath.startsWith("file:") && !isInsideDir(File(context.applicationInfo.dataDir), path)
    }

    private fun isInsideDir(dir: File, path: String): Boolean {
        // Canonical paths resolve ".." and symbolic links, so "appletDir/../other" is judged by
        // where it really points.
        val base = dir.canonicalPath
        val target = File(path).canonicalPath
        // The separator check stops "/x/app1" from matching a file under "/x/app10".
        return target == base || target.startsWith(base + File.separator)
    }

    private fun findDelegateHandler(api: String, finAppConfig: FinAppConfig): IAppletNetWorkRequestHandler? {
        val handler = NetworkRequestHandlerLoader.loadNetworkRequestHandler(finAppConfig.netWorkRequestHandlerClass)
        // Only a handler that reports UploadFile as delegated takes the upload; otherwise null
        // sends invoke down the OkHttp route.
        return if (api == "uploadFile" && handler != null && handler.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.UploadFile)) {
            handler
        } else null
    }

    private fun performUpload(param: JSONObject, filePath: String, handler: IAppletNetWorkRequestHandler, finAppInfo: FinAppInfo, taskId: String, callback: ICallback) {
        // param is changed in place so the handler receives the resolved path, not the one the
        // applet sent.
        param.put("filePath", filePath)
        handler.getUploadFileResult(finAppInfo, param, object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
            override fun dispatchResult(delegateResult: DelegateResult, responseCode: Int, data: String?, header: Map<String, List<String>>?, result: String?) {
                if (delegateResult != DelegateResult.SUCCESS) {
                    // Any non-SUCCESS result fails the call with the handler's message, or an
                    // empty one.
                    fail(callback, result ?: "")
                    return
                }
                postResponse(responseCode, data, header ?: mapOf(), taskId, callback)
            }
        }, object : IAppletNetWorkRequestHandler.ProgressDispatchCallback {
            override fun dispatchProgress(progressInfo: Map<String, Any>) {
                HANDLER.post {
                    val context: FinAppHomeActivity = context as FinAppHomeActivity
                    context.subscribeHandler("onTaskProgressUpdate", gSon.toJson(progressInfo), 0, null)
                }
            }
        })
    }

    /**
     * Any HTTP status, 4xx and 5xx included, goes to onSuccess with its statusCode. The
     * onTaskHeadersReceived event is posted before the success callback, so it is queued ahead of
     * it.
     */
    private fun postResponse(statusCode: Int, data: String?, headers: Map<String, List<String>>,
                             taskId: String, callback: ICallback) {
        try {
            val headersJson = HeaderConverter.headersToJson(headers)
            val header = headersJson.header
            val cookies = headersJson.cookies
            HANDLER.post {
                val json = JSONObject()
                        .put("statusCode", statusCode)
                        .put("taskId", taskId)
                        .put("header", header)
                        .put("cookies", cookies)
                        .toString()
                val context: FinAppHomeActivity = context as FinAppHomeActivity
                context.subscribeHandler("onTaskHeadersReceived", json, 0, null)
            }
            val result = JSONObject()
            result.put("header", header)
            result.put("cookies", cookies)
            result.put("statusCode", statusCode)
            result.put("data", data ?: "")
            HANDLER.post(SuccessRunnable(callback, result))
        } catch (e: JSONException) {
            FLog.e("UploadModule", "uploadFile assemble result exception!")
            // A JSONException while building either object posts a bare failure.
            HANDLER.post(FailRunnable(callback))
        }
    }

    private fun buildClient(timeout: Long): OkHttpClient {
        // Example: a timeout of 30000 builds a derived client with 30 s limits, while 0, negative
        // values or 60000 reuse the lazy client. newBuilder shares the original's connection pool.
        return if (timeout <= 0 || timeout == 60000L) {
            okHttpClient
        } else {
            okHttpClient
                    .newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build()
        }
    }

    private class SuccessRunnable(private val callback: ICallback, private val result: JSONObject) : Runnable {
        override fun run() {
            callback.onSuccess(result)
        }
    }

    private class FailRunnable(private val callback: ICallback) : Runnable {
        override fun run() {
            callback.onFail()
        }
    }

    private inner class UploadCallback(private val callback: ICallback,
                                       private val api: String, private val requestKey: String, private val taskId: String) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // The failure is posted before the entry is removed, and FailureRunnable reads the
            // call directly, so removal does not affect it.
            HANDLER.post(FailureRunnable(e, call))
            requests.remove(requestKey)
        }

        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code()
            // string() reads the whole body into memory and closes it. A null body becomes data ""
            // in postResponse.
            val string = response.body()?.string()
            val headers = HeaderConverter.toMapHeaders(response.headers())
            postResponse(statusCode, string, headers, taskId, callback)
            requests.remove(requestKey)
        }

        private inner class FailureRunnable(private val exception: IOException, private val call: Call) : Runnable {
            override fun run() {
                // Order decides the message. An unknown host is reported first, even for a
                // cancelled call. A cancelled call that also timed out reports "abort", not "time
                // out".
                when {
                    exception is UnknownHostException -> unknownHost(callback, "uploadFile:fail upload fail:")
                    call.isCanceled() -> fail(callback, "abort")
                    exception is SocketTimeoutException -> fail(callback, "fail:time out")
                    exception is SSLPeerUnverifiedException -> callback.onFail(apiFail(api, exception))
                    else -> exception.message?.let { fail(callback, it)}
                            ?: fail(callback, "")
                }
                FLog.e("UploadModule", "upload onFailure : ${exception.localizedMessage}")
            }
        }
    }

    private class CookieInterceptor(private val cookie: String) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // header() replaces every existing Cookie value rather than adding another one.
            return chain.proceed(chain.request().newBuilder()
                    .header("Cookie", cookie)
                    .build())
        }
    }
}
