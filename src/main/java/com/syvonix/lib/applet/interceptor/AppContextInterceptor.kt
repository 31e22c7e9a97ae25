/*
 * On every request, reads the store config of the applet's FinAppContext and passes its SDK key,
 * fingerprint and crypt type to the appInfo builder extension before proceeding.
 */
package com.syvonix.lib.applet.interceptor

import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.ext.appInfo
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the running applet's store to the server: its SDK key, fingerprint and crypt type headers.
 */
class AppContextInterceptor(private val appContext: FinAppContext) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val store = appContext.finAppInfo.finStoreConfig
        return chain.proceed(chain.request().newBuilder().appInfo(store.sdkKey, store.fingerprint, store.cryptType).build())
    }
}
