package com.syvonix.lib.applet.page

import android.content.Context
import android.webkit.URLUtil
import android.webkit.ValueCallback
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.modules.ext.imageType
import com.syvonix.lib.applet.modules.ext.toBase64
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.AssetUtil
import org.json.JSONException
import org.json.JSONObject
import java.io.File

internal class PageBridge(
    private val appConfig: AppConfig,
    private val pageCore: PageView,
    private val onEventListener: OnEventListener) {

    private val context: Context by lazy { pageCore.context }

    /**
     * Holds one request's callbackId, so every outcome path of loadImage replies to the same
     * WebView subscriber.
     */
    inner class ImageResultCallback(private val callbackId: String?) {

        fun sendImageData(src: String? = null, type: String? = null, data: String? = null) {
            // The data field is built as a data URI: type "png" and data "AAAA" give
            // "data:image/png;base64,AAAA". The reply is sent as a JSON string.
            val json = JSONObject()
                    .put("src", src)
                    .put("data", "data:image/$type;base64,$data")
            pageCore.subscribeWebViewEvent(callbackId, json.toString())
        }

    }

    fun loadImage(callbackId: String?, params: String?) {
        val imageResultCallback = ImageResultCallback(callbackId)
        // Missing or blank params get an immediate reply with no values filled in, so the page's
        // callback still fires.
        if (params.isNullOrBlank()) {
            imageResultCallback.sendImageData()
            return
        }
        try {
            val jsonObject = JSONObject(params)
            val src = jsonObject.optString("src")
            if (src.isNullOrBlank()) {
                imageResultCallback.sendImageData(src)
                return
            }
            // The type is derived from src once and reused by every branch below.
            val type = src.imageType()
            if (URLUtil.isNetworkUrl(src)) {
                // Loading is asynchronous and the reply is sent from the loader callback. On
                // failure the reply carries src and type but no encoded data.
                ImageLoader.get(context).load(src, object : FileCallback {
                    override fun onLoadSuccess(file: File) {
                        val data = file.toBase64()
                        imageResultCallback.sendImageData(src, type, data)
                    }

                    override fun onLoadFailure() {
                        imageResultCallback.sendImageData(src, type)
                    }
                })
            } else if (src.startsWith("finfile://")) {
                val imagePath = AbsAppletDirProvider.convertFinFilePath(context, appConfig, src)
                val file = File(imagePath)
                val data = file.toBase64()
                imageResultCallback.sendImageData(src, type, data)
            } else {
                val appletCacheDir = appConfig.getMiniAppSourcePath(context)
                // The leading slash is removed before the path is appended to the source
                // directory, so "/img/a.png" and "img/a.png" resolve to the same file.
                val absolutePath = appletCacheDir + src.removePrefix("/")
                // A path that climbs out of the source directory, such as "../x.png", gets a reply
                // without data instead of being read.
                if (!isInsideDir(appletCacheDir, absolutePath)) {
                    imageResultCallback.sendImageData(src, type)
                    return
                }
                // For local applets the asset is extracted first, so the file at absolutePath
                // exists before it is encoded.
                if (AppletCacheManager.isLocalApplet(appConfig.appId)) {
                    AssetUtil.extractAssetFile(context, src, appConfig)
                }
                val data = File(absolutePath).toBase64()
                imageResultCallback.sendImageData(src, type, data)
            }
        } catch (e: JSONException) {
            // Malformed JSON is logged and answered with an empty reply.
            e.printStackTrace()
            imageResultCallback.sendImageData()
        }
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links, and requires the
     * target to lie strictly below baseDir. With base /a/src, the path /a/src/img/x.png passes,
     * while /a/src/../x.png becomes /a/x.png and fails, as does /a/src itself. Any IOException
     * while resolving counts as outside.
     */
    private fun isInsideDir(baseDir: String, path: String): Boolean {
        return try {
            val base = File(baseDir).canonicalFile
            val target = File(path).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: java.io.IOException) {
            false
        }
    }

    /**
     * Forwards a page subscribe event to the service side unchanged.
     */
    fun notifySubscribeHandler(event: String?, data: String?, id: Int) {
        onEventListener.notifyServiceSubscribeHandler(event, data, id)
    }

    fun loadPackageJs(packages: List<Package>, valueCallback: ValueCallback<String>) {
        onEventListener.notifyServiceLoadPackageJs(packages, valueCallback)
    }
}
