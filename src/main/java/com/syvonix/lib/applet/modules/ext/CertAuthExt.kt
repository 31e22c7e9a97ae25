/*
 * Sets an OkHttp builder to skip certificate and host name checks. A trust manager whose checks
 * return without throwing goes into a TLS context, and the builder gets that context's socket
 * factory and a host name verifier that returns true.
 */
package com.syvonix.lib.applet.modules.ext

import android.annotation.SuppressLint
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Accepts any server certificate and host name; only for hosts that set isIgnoreWebviewCertAuth.
 */
@SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
fun OkHttpClient.Builder.ignoreCertAuth(): OkHttpClient.Builder {
    val trustAll = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
    val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
    return sslSocketFactory(context.socketFactory, trustAll).hostnameVerifier { _, _ -> true }
}
