/*
 * Builds one process-wide Retrofit lazily, with an OkHttp client whose StoreConfigInterceptor
 * redirects each tagged call to its store, and hands out shared service proxies for the plain and
 * encrypted APIs.
 */
package com.syvonix.lib.applet.rest.api

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.withDefaultConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The Retrofit behind the applet server's APIs. Its base url only stands in: every call names its
 * store, and StoreConfigInterceptor sends it to that store's apiServer.
 */
internal val apiRetrofit: Retrofit by lazy {
    val client = OkHttpClient.Builder()
        .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
        .readTimeout(TIME_OUT, TimeUnit.SECONDS)
        .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
        .addInterceptor(StoreConfigInterceptor())
        .withDefaultConfig()
        .build()
    Retrofit.Builder()
        .baseUrl("http://localhost/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gSon))
        .build()
}

/**
 * In seconds, for connect, read and write alike.
 */
private const val TIME_OUT = 100L

/**
 * Each proxy is created on first use and then reused; Kotlin's default lazy mode is synchronized,
 * so concurrent first calls get the same instance.
 */
private val appletApiInstance by lazy { apiRetrofit.create(AppletApi::class.java) }

private val encryptedAppletApiInstance by lazy { apiRetrofit.create(EncryptedAppletApi::class.java) }

fun getAppletApi(): AppletApi = appletApiInstance

fun getEncryptedAppletApi(): EncryptedAppletApi = encryptedAppletApiInstance
