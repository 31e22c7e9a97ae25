/*
 * Exposes downloadFile to applets by passing each call to a DownloadModuleHandler, and lets
 * TaskAbortApi cancel a single task by id; onDestroy calls abortAll on that handler.
 */
package com.syvonix.lib.applet.api.network

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class DownloadFileApi(context: Context?, apiListener: ApiListener) : BaseApi(context) {

    /**
     * Built eagerly, so a null context throws here at construction.
     */
    private val downloadManager = DownloadModuleHandler(context!!, apiListener)

    private fun startDownload(api: String, json: JSONObject, callback: ICallback) {
        downloadManager.downloadFile(api, json, callback)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "downloadFile" -> startDownload(event, param, callback)
            else -> callback.onFail()
        }
    }

    override fun onDestroy() {
        downloadManager.abortAll()
    }

    fun abortDownload(taskId: String) {
        downloadManager.abort(taskId)
    }

    override fun apis(): Array<String> {
        return arrayOf("downloadFile")
    }
}
