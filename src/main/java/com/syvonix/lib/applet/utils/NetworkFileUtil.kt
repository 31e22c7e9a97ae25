/*
 * Checks, parses and downloads network URLs; downloads run synchronously on one shared
 * OkHttpClient.
 */
package com.syvonix.lib.applet.utils

import android.webkit.URLUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.net.URL

/**
 * Fetches files named by network URLs.
 */
object NetworkFileUtil {

    /**
     * Built on the first download and reused after that, so every download shares its connection
     * pool.
     */
    private val client by lazy { OkHttpClient() }

    @JvmStatic
    fun isNetUrl(url: String): Boolean = URLUtil.isNetworkUrl(url)

    @JvmStatic
    fun toUrl(url: String): URL = URL(url)

    /**
     * Downloads url to path on the calling thread; the file, or null when the answer was not a
     * success or could not be written.
     */
    @JvmStatic
    fun download(url: URL, path: String): File? {
        return try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body()
                // A failed status or a missing body returns null before the file is opened, so no
                // empty file is created in those cases.
                if (!response.isSuccessful || body == null) return null
                File(path).also { file -> file.outputStream().use { body.byteStream().copyTo(it) } }
            }
        } catch (e: Exception) {
            null
        }
    }
}
