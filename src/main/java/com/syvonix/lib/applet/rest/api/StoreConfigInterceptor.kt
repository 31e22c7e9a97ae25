/*
 * Lets one shared OkHttp client serve every store by rebuilding each tagged request's host and
 * headers from the store config it carries.
 */
package com.syvonix.lib.applet.rest.api

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.appInfo
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Sends an API call to the apiServer of the FinStoreConfig JSON that the call carries as its
 * String tag, keeping the call's path and query, and adds the SDK's headers. A call without the
 * tag goes out unchanged.
 */
internal class StoreConfigInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Retrofit stores a @Tag argument under its declared type, so only the String tag is found
        // here.
        val storeConfigJson = request.tag(String::class.java) ?: return chain.proceed(request)
        val storeConfig = gSon.fromJson(storeConfigJson, FinStoreConfig::class.java)
        val url = request.url()
        val query = url.encodedQuery()?.let { "?$it" } ?: ""
        // Trimming a trailing slash avoids a doubled one, as encodedPath always starts with a
        // slash; a path already in apiServer stays in front of the call's path.
        val storeUrl = storeConfig.apiServer.trimEnd('/') + url.encodedPath() + query
        // Throwing IOException makes OkHttp report a bad apiServer as an ordinary call failure.
        val newUrl = HttpUrl.parse(storeUrl) ?: throw IOException("invalid apiServer: ${storeConfig.apiServer}")
        return chain.proceed(
            request.newBuilder()
                .url(newUrl)
                .appInfo(storeConfig.sdkKey, storeConfig.fingerprint, storeConfig.cryptType)
                .build()
        )
    }
}
