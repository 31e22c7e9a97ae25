/*
 * Logs only after a response returns, so a call whose proceed throws is never logged and its
 * exception passes on unchanged.
 */
package com.syvonix.lib.applet.interceptor

import com.syvonix.lib.applet.modules.log.FLog
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each network call of an applet's API: method, url and the status answered.
 */
class NetworkInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        FLog.d("NetworkInterceptor", "${request.method()} ${request.url()} -> ${response.code()}")
        return response
    }
}
