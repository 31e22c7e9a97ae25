package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.ext.withDebugMode
import com.syvonix.lib.applet.modules.ext.withDefaultConfig
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The HTTP client of one running applet's API calls.
 */
class OkHttpUtil(config: FinAppConfig?) {

    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .withDefaultConfig()
        .withDebugMode(config?.isDebugMode == true)
        .build()

    /** A builder of a client with this one's settings. */
    fun getClient(): OkHttpClient.Builder = okHttpClient.newBuilder()

    fun enqueue(request: Request, callback: Callback) = okHttpClient.newCall(request).enqueue(callback)
}
