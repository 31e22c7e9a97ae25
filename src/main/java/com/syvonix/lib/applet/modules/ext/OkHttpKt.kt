/*
 * Configures OkHttp clients and requests for the applet server: a shared pool with retry, optional
 * body logging and identifying headers. Each builder extension returns the same builder, so calls
 * chain.
 */
package com.syvonix.lib.applet.modules.ext

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

/**
 * One connection pool for all the library's clients, so that they reuse each other's connections
 * to the applet server.
 */
private val sharedConnectionPool by lazy { ConnectionPool() }

/**
 * In debug mode every request and response is logged with its body.
 */
fun OkHttpClient.Builder.withDebugMode(isDebugMode: Boolean): OkHttpClient.Builder {
    if (isDebugMode) {
        // Each call with true adds another logger, so calling it twice logs every exchange twice.
        addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
    }
    return this
}

/**
 * The settings every client of the library shares: the common connection pool, and a retry when
 * a connection fails.
 */
fun OkHttpClient.Builder.withDefaultConfig(): OkHttpClient.Builder {
    // The pool is created on the first call here and then shared by every builder that calls this.
    return connectionPool(sharedConnectionPool)
        .retryOnConnectionFailure(true)
}

/**
 * Names the SDK to the applet server: the headers mop-sdk-key, mop-sdk-fingerprint and
 * mop-crypt-type; a null or empty value is left out.
 */
fun Request.Builder.appInfo(sdkKey: String?, fingerprint: String?, cryptType: String?): Request.Builder {
    if (!sdkKey.isNullOrEmpty()) {
        // header replaces an earlier value of the same name instead of adding a second one.
        header("mop-sdk-key", sdkKey)
    }
    if (!fingerprint.isNullOrEmpty()) {
        header("mop-sdk-fingerprint", fingerprint)
    }
    if (!cryptType.isNullOrEmpty()) {
        header("mop-crypt-type", cryptType)
    }
    return this
}

/**
 * A client for the running applet logs as its config's debug mode says.
 */
fun OkHttpClient.Builder.applyAppContext(appContext: com.syvonix.lib.applet.main.FinAppContext): OkHttpClient.Builder =
    withDebugMode(appContext.finAppConfig.isDebugMode)
