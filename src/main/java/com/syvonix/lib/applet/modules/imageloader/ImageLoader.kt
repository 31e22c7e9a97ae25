package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.BitmapFactory
import android.webkit.URLUtil
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.withDefaultConfig
import com.syvonix.lib.applet.utils.MD5Utils
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Loads images off the calling thread, from the network (saved in the app's cache folder) or from
 * a local path, and answers on that background thread.
 */
class ImageLoader private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: ImageLoader? = null

        @JvmStatic
        fun get(context: Context): ImageLoader =
            instance ?: synchronized(this) { instance ?: ImageLoader(context.applicationContext).also { instance = it } }
    }

    private val client by lazy { OkHttpClient.Builder().withDefaultConfig().build() }

    fun load(url: String?, callback: FileCallback) = load(url, true, callback)

    fun load(url: String?, callback: BitmapCallback) = load(url, true, callback)

    /**
     * Gives the image at [url] as a file; with [cache], a network image saved before is reused.
     */
    fun load(url: String?, cache: Boolean, callback: FileCallback) {
        runAsync {
            val file = fetch(url, cache)
            if (file == null) callback.onLoadFailure() else callback.onLoadSuccess(file)
        }
    }

    /**
     * Gives the image at [url] decoded; with [cache], a network image saved before is reused.
     */
    fun load(url: String?, cache: Boolean, callback: BitmapCallback) {
        runAsync {
            val bitmap = fetch(url, cache)?.let { BitmapFactory.decodeFile(it.absolutePath) }
            if (bitmap == null) callback.onLoadFailure() else callback.onLoadSuccess(bitmap)
        }
    }

    private fun fetch(url: String?, cache: Boolean): File? {
        if (url.isNullOrBlank()) return null
        if (!URLUtil.isNetworkUrl(url)) return File(url).takeIf { it.isFile }
        val file = File(File(context.cacheDir, "fin_applet_images").apply { mkdirs() }, MD5Utils.getMD5String(url))
        if (cache && file.isFile) return file
        return try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) return null
                val temp = File(file.path + ".tmp")
                temp.outputStream().use { body.byteStream().copyTo(it) }
                if (temp.renameTo(file)) file else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
