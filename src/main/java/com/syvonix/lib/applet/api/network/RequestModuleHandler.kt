/*
 * A request call first goes to a host handler when one takes requests. Otherwise it is checked,
 * built as an OkHttp request on a copy of the app's client, and enqueued under its task id.
 * RequestCallback removes the task when it finishes, pushes the headers to the page, and answers
 * on the main Handler. abortTask and destroy cancel queued calls through the same map, and the
 * handler path answers through the same parseData and postSuccess.
 */
package com.syvonix.lib.applet.api.network

import android.content.Context
import android.util.Base64
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.interceptor.NetworkInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.ignoreCertAuth
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.utils.HeaderUtils
import com.syvonix.lib.applet.utils.JsonUtils
import com.syvonix.lib.applet.utils.RefererUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory

/**
 * Does the applet's `request` calls: checks the url against the domain list, sends the method,
 * headers and data, and answers `{statusCode,header,cookies,data}`; or hands the call to the
 * host's network-request handler when it takes requests.
 */
internal class RequestModuleHandler(private val context: Context, private val appContext: FinAppContext) {

    /**
     * Maps each task id to its live call. It is concurrent because OkHttp callback threads remove
     * entries while request and abortTask use the map.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    fun getNetworkRequestHandler(event: String, finAppConfig: FinAppConfig): IAppletNetWorkRequestHandler? {
        val handler = NetworkRequestHandlerLoader.loadNetworkRequestHandler(finAppConfig.netWorkRequestHandlerClass)
        // Only the request event is delegated, and only when the handler says it takes Request;
        // otherwise this returns null and the built-in path runs.
        return handler?.takeIf { event == "request" && it.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.Request) }
    }

    /**
     * [socketFactory], when given, puts the call's sockets on its network.
     */
    fun request(event: String, param: JSONObject, callback: ICallback, socketFactory: SocketFactory?) {
        val taskId = param.optString("taskId")
        getNetworkRequestHandler(event, appContext.finAppConfig)?.let {
            requestByHandler(it, param, taskId, callback)
            return
        }
        val url = param.optString("url")
        if (url.isBlank() || !URLUtil.isValidUrl(url)) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }
        val domainResult = (appContext as FinAppContextInner).getDomainChecker()?.checkDomain(url)
        if (domainResult == null) {
            // With no domain checker in the context, the call fails with no errMsg at all.
            callback.onFail()
            return
        }
        if (!domainResult.isAllowed()) {
            callback.illegalDomain(event, domainResult)
            return
        }
        // Later puts win: the call's own headers override the config's, which override the default
        // User-Agent. A Referer is added only when no header of that name was given and one can be
        // derived.
        val headerMap = mutableMapOf("User-Agent" to UserAgentProvider.getUserAgent())
        appContext.finAppConfig.header?.let { headerMap.putAll(it) }
        headerMap.putAll(JsonUtils.toMap(param.optJSONObject("header")))
        val referer = RefererUtils.getReferer(appContext.finAppInfo)
        if (!HeaderUtils.containsHeader(headerMap, "Referer") && referer.isNotEmpty()) {
            headerMap["Referer"] = referer
        }
        // The method is matched in upper case, so post is sent as POST.
        val method = param.optString("method", "GET").uppercase()
        val request = try {
            buildRequest(url, method, Headers.of(headerMap), param.opt("data"))
        } catch (e: IllegalArgumentException) {
            // Bad urls and bad header names or values make OkHttp or the Headers factory throw
            // IllegalArgumentException, which is answered as event:fail with the exception's
            // message.
            callback.onFail(apiFail(event, e))
            return
        }
        var timeout = param.optLong("timeout")
        // A missing, zero or negative timeout means 60000 ms, applied separately to connect, read
        // and write.
        if (timeout <= 0) timeout = 60 * 1000L
        val builder = appContext.okHttpUtil.client.newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .addInterceptor(NetworkInterceptor())
        socketFactory?.let { builder.socketFactory(it) }
        if (appContext.finAppConfig.isIgnoreWebviewCertAuth) builder.ignoreCertAuth()
        val call = builder.build().newCall(request)
        // Without a taskId, the key falls back to the current time in milliseconds; abortTask
        // looks calls up by this key.
        val requestId = taskId.ifEmpty { System.currentTimeMillis().toString() }
        requests[requestId] = call
        call.enqueue(RequestCallback(param, callback, requestId))
    }

    /**
     * GET and HEAD take an object's data as query parameters; other methods send it as the body:
     * form-encoded for an x-www-form-urlencoded content type, else as JSON or text.
     */
    private fun buildRequest(url: String, method: String, headers: Headers, data: Any?): Request {
        val builder = Request.Builder().headers(headers)
        if (method == "GET" || method == "HEAD") {
            // Only an object's entries become query parameters; data of any other kind is ignored
            // for GET and HEAD, whose body stays null.
            val httpUrl = HttpUrl.get(url).newBuilder()
            (data as? JSONObject)?.let { JsonUtils.toMap(it).forEach { (k, v) -> httpUrl.addQueryParameter(k, v) } }
            return builder.url(httpUrl.build()).method(method, null).build()
        }
        // The Headers lookup ignores case, so a content-type header from the call also counts.
        val contentType = headers["Content-Type"] ?: "application/json"
        val body = if (data is JSONObject && contentType.contains("x-www-form-urlencoded")) {
            FormBody.Builder().apply { JsonUtils.toMap(data).forEach { (k, v) -> add(k, v) } }.build()
        } else {
            // JSON objects and arrays are sent as their JSON text and strings as they are; null or
            // JSONObject.NULL gives an empty body. An unparseable content type makes
            // MediaType.parse return null, and the body is sent without a type.
            RequestBody.create(MediaType.parse(contentType), data?.takeIf { it != JSONObject.NULL }?.toString().orEmpty())
        }
        return builder.url(url).method(method, body).build()
    }

    private fun requestByHandler(handler: IAppletNetWorkRequestHandler, param: JSONObject, taskId: String, callback: ICallback) {
        handler.getRequestResult(appContext.finAppInfo, param, object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
            override fun dispatchResult(result: DelegateResult, statusCode: Int, body: String?, headers: Map<String, List<String>>?, errMsg: String?) {
                if (result != DelegateResult.SUCCESS) {
                    // Posted to the main thread. The handler's errMsg is the whole failure text,
                    // or empty when it gave none.
                    BaseApi.HANDLER.post { callback.fail(errMsg.orEmpty()) }
                    return
                }
                postSuccess(statusCode, HeaderConverter.headersToJson(headers ?: mapOf()), parseData(param, body.orEmpty()), callback)
            }
        }, object : IAppletNetWorkRequestHandler.ChunkedDispatchCallback {
            override fun dispatchChunked(data: ByteArray, isEnd: Boolean) {
                // Each chunk goes to the page as an onTaskChunkReceived event with its task id and
                // Base64 bytes, but only when the context is a FinAppHomeActivity.
                val json = JSONObject().put("taskId", taskId).put("data", Base64.encodeToString(data, Base64.NO_WRAP)).put("isEnd", isEnd)
                BaseApi.HANDLER.post {
                    (context as? FinAppHomeActivity)?.subscribeHandler("onTaskChunkReceived", json.toString(), 0, null)
                }
            }
        })
    }

    /**
     * dataType "json" (the default) gives the parsed body when it is JSON, else its text.
     */
    private fun parseData(param: JSONObject, text: String): Any {
        if (param.optString("dataType", "json") != "json") return text
        return try {
            // Only an object or array counts as JSON. "[1,2]" gives a JSONArray, while "42" parses
            // to a number and comes back as the text "42". Empty or malformed text throws and also
            // returns the text.
            JSONTokener(text).nextValue().takeIf { it is JSONObject || it is JSONArray } ?: text
        } catch (e: Exception) {
            text
        }
    }

    private fun postSuccess(statusCode: Int, headers: DownloadResponse, data: Any, callback: ICallback) {
        val result = JSONObject()
            .put("statusCode", statusCode)
            .put("header", headers.header)
            .put("cookies", headers.cookies)
            .put("data", data)
        // Answers always reach the callback on the main thread, whatever thread the response came
        // on.
        BaseApi.HANDLER.post { callback.onSuccess(result) }
    }

    /** The cancelled call fails with "abort". */
    fun abortTask(taskId: String) {
        // Removing first leaves nothing for RequestCallback to remove, and the cancel makes OkHttp
        // call onFailure with isCanceled set. An unknown id does nothing.
        requests.remove(taskId)?.cancel()
    }

    fun destroy() {
        // Each cancelled call still fails through RequestCallback and answers its callback.
        requests.values.forEach { it.cancel() }
        requests.clear()
    }

    private inner class RequestCallback(
        private val param: JSONObject,
        private val callback: ICallback,
        private val requestId: String
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            requests.remove(requestId)
            BaseApi.HANDLER.post {
                // The cases are checked in this order, so a cancelled call whose error is
                // UnknownHostException still answers unknown host. A timeout answers with the
                // whole errMsg fail:time out.
                when {
                    e is UnknownHostException -> callback.unknownHost("request:fail request fail:")
                    call.isCanceled -> callback.fail("abort")
                    e is SocketTimeoutException -> callback.fail("fail:time out")
                    else -> callback.fail(e.message.orEmpty())
                }
            }
        }

        /**
         * responseType "arraybuffer" gives the body as Base64; otherwise it is read as text.
         */
        override fun onResponse(call: Call, response: Response) {
            requests.remove(requestId)
            // Runs on an OkHttp thread. The header and cookie JSON is built once and serves both
            // the push and the answer.
            val headers = HeaderConverter.headersToJson(HeaderConverter.toMapHeaders(response.headers()))
            // The headers are pushed before the body is read, as downloadFile pushes them.
            val json = JSONObject().put("statusCode", response.code()).put("taskId", param.optString("taskId"))
                .put("header", headers.header).put("cookies", headers.cookies).toString()
            BaseApi.HANDLER.post { (context as? FinAppHomeActivity)?.subscribeHandler("onTaskHeadersReceived", json, 0, null) }
            // use closes the body once it is read. A null body answers with empty data.
            val data: Any = response.body()?.use { body ->
                if (param.optString("responseType") == "arraybuffer") {
                    Base64.encodeToString(body.bytes(), Base64.NO_WRAP)
                } else {
                    parseData(param, body.string())
                }
            } ?: ""
            // Any status, 404 or 500 as well, answers success, carrying that statusCode.
            postSuccess(response.code(), headers, data, callback)
        }
    }
}
