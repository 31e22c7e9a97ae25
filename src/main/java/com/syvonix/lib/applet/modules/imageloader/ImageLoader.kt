/*
 * Resolves a URL or path to a local file on a shared pool of three threads. It then hands the
 * callback either that file or its decoded bitmap, depending on the callback's type. Network
 * images are downloaded with one shared OkHttp client into a cache folder keyed by the URL's MD5.
 * Each download is written to a .part file and renamed when complete.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.URLUtil
import android.widget.ImageView
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MD5Utils
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.Executors

/**
 * Loads images from the network, into a cache folder named after each URL's digest, or from local
 * paths ("file://" or absolute), off the main thread.
 */
class ImageLoader private constructor(private val context: Context) {

    fun load(url: String?, callback: ImageLoadCallback<*>) = load(url, true, callback)

    /** With [useCache], a network image loaded before is taken from the cache folder. */
    fun load(url: String?, useCache: Boolean, callback: ImageLoadCallback<*>) {
        executor.execute {
            val file = try {
                url?.let { fetch(it, useCache) }
            } catch (e: Exception) {
                FLog.e(TAG, "load $url failed", e)
                null
            }
            deliver(file, callback)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(file: File?, callback: ImageLoadCallback<*>) {
        // A FileCallback gets the file. Every other callback is assumed to take a Bitmap, and a
        // failed decode is reported as a failure.
        when (callback) {
            is FileCallback -> if (file != null) callback.onLoadSuccess(file) else callback.onLoadFailure()
            else -> {
                val bitmap = file?.let { BitmapFactory.decodeFile(it.absolutePath) }
                if (bitmap != null) (callback as ImageLoadCallback<Bitmap>).onLoadSuccess(bitmap) else callback.onLoadFailure()
            }
        }
    }

    private fun fetch(url: String, useCache: Boolean): File? {
        if (!URLUtil.isNetworkUrl(url)) {
            // Anything that is not http or https is read as a local path, and only an existing
            // regular file counts.
            return File(url.removePrefix("file://")).takeIf { it.isFile }
        }
        val file = File(File(context.cacheDir, CACHE_DIR).apply { mkdirs() }, MD5Utils.getMD5String(url))
        // With useCache false, the download runs even when a cached file already exists.
        if (useCache && file.isFile) {
            return file
        }
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body()
            if (!response.isSuccessful || body == null) return null
            // Writing to .part first keeps a half-written download from being taken as cached, and
            // a failed rename returns null.
            val part = File(file.path + ".part")
            part.outputStream().use { body.byteStream().copyTo(it) }
            return file.takeIf { part.renameTo(it) }
        }
    }

    companion object {
        private const val TAG = "ImageLoader"
        private const val CACHE_DIR = "fin_image_loader"

        private val executor = Executors.newFixedThreadPool(3)
        private val client by lazy { OkHttpClient() }

        @JvmStatic
        fun get(context: Context) = ImageLoader(context.applicationContext ?: context)
    }
}

/** Shows the image at [url] in [imageView] once loaded. */
fun Context.loadImage(imageView: ImageView, url: String?) {
    ImageLoader.get(this).load(url, object : BitmapCallback {
        override fun onLoadSuccess(r: Bitmap) {
            // Callbacks run on the pool thread, so the bitmap is posted to the view's thread.
            imageView.post { imageView.setImageBitmap(r) }
        }

        override fun onLoadFailure() {}
    })
}
