/*
 * Fetches one file from the store's API server with the app-info request headers and writes it to
 * the given path. The file's md5 is checked before the callback is answered, exactly once, with
 * either the file or the given error.
 */
package com.syvonix.lib.applet.appinfo

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.ext.appInfo
import com.syvonix.lib.applet.net.FinHttpManager
import com.syvonix.lib.applet.utils.FileDigest
import okhttp3.Request
import java.io.File

/**
 * Downloads applet archives and packages from the applet server: an applet's archive from
 * `{apiServer}/api/v1/mop/applet/download/{appId}/{sequence}`, a package's from the same path
 * followed by `/{filename}`. A file whose md5 is not the one given fails with errorCode.
 */
internal object AppletFileDownloader {

    /**
     * Trailing slashes on apiServer are trimmed first. Example: an apiServer ending in "/", app
     * a1, sequence 3 and file p gives the trimmed server plus
     * "/api/v1/mop/applet/download/a1/3/p"; without a file the path ends at "/3".
     */
    fun url(storeConfig: FinStoreConfig, appId: String?, sequence: Int, filename: String? = null): String =
        storeConfig.apiServer.trimEnd('/') + "/api/v1/mop/applet/download/$appId/$sequence" +
            (filename?.let { "/$it" } ?: "")

    fun download(
        storeConfig: FinStoreConfig,
        url: String,
        dest: File,
        md5: String?,
        errorCode: Int,
        errorMsg: String,
        callback: FinCallback<File>
    ) {
        val request = Request.Builder()
            .appInfo(storeConfig.sdkKey, storeConfig.fingerprint, storeConfig.cryptType)
            .url(url)
            .build()
        FinHttpManager.instance.request(
            okHttpRequest = request,
            finHttpFailureCallback = { e -> callback.onError(errorCode, "$errorMsg: ${e.message}") },
            finHttpResponseCallback = { response ->
                dest.parentFile?.mkdirs()
                val saved = FileDigest.copyStream(response.stream(), dest.absolutePath)
                if (saved && (md5.isNullOrEmpty() || FileDigest.md5(dest) == md5)) {
                    callback.onSuccess(dest)
                } else {
                    // A partly saved or mismatched file is deleted, so no bad file stays at dest.
                    dest.delete()
                    callback.onError(errorCode, errorMsg)
                }
            }
        )
    }
}
