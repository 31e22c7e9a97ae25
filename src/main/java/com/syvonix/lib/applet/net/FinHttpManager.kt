/*
 * Runs HTTP requests asynchronously through OkHttp, using one lazily built shared client unless
 * the caller passes its own. request() enqueues the call, passes failures and wrapped responses to
 * optional callbacks, and returns the Call so it can be cancelled later. createRequest() hands out
 * a FinHttpRequest bound to this manager. The shared client and the manager are each created once,
 * under synchronization, on first use.
 */
package com.syvonix.lib.applet.net

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import com.syvonix.lib.applet.interceptor.AppContextInterceptor
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.applyAppContext
import com.syvonix.lib.applet.modules.ext.withDefaultConfig
import java.io.IOException
import java.util.Vector
import java.util.concurrent.TimeUnit

class FinHttpManager private constructor() {

    private val requests = Vector<Call>()

    fun getOkhttpClient(): OkHttpClient = CLIENT_DEFAULT

    fun removeRequest(call: Call) {
        call.cancel()
        requests.remove(call)
    }

    fun request(
        client: OkHttpClient? = null,
        okHttpRequest: Request,
        finHttpFailureCallback: FinHttpFailureCallback?,
        finHttpResponseCallback: FinHttpResponseCallback?
    ): Call {
        val call = (client ?: CLIENT_DEFAULT).newCall(okHttpRequest)
        call.enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                finHttpFailureCallback?.onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // With no response callback, the response is closed here so its connection is
                // freed; otherwise the callback owns the response.
                finHttpResponseCallback?.onResponse(FinHttpResponse(response)) ?: response.close()
            }
        })
        return call
    }

    fun createRequest(): FinHttpRequest {
        return FinHttpRequest(this)
    }

    companion object {
        /**
         * Used in seconds for the connect, read and write timeouts alike.
         */
        private const val TIME_OUT: Long = 100

        @JvmStatic
        private val CLIENT_DEFAULT: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            val builder = OkHttpClient.Builder()
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
            // Reading the debug flag must not stop the client from being built, so any exception
            // counts as non-debug.
            val debugMode = try {
                FinAppEnv.appContext?.finAppConfig?.isDebugMode ?: false
            } catch (e: Exception) {
                false
            }
            // Log full request and response bodies only in debug mode
            if (debugMode) {
                builder.addInterceptor(
                    HttpLoggingInterceptor()
                        .setLevel(HttpLoggingInterceptor.Level.BODY)
                )
            }
            builder.withDefaultConfig()
            // The app context is read only once, when the client is first built; a context set
            // later never reaches the shared client.
            FinAppEnv.appContext?.let {
                builder.applyAppContext(it)
                builder.addInterceptor(AppContextInterceptor(it))
            }
            builder.build()
        }

        @JvmStatic
        val instance: FinHttpManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FinHttpManager() }
    }

}
