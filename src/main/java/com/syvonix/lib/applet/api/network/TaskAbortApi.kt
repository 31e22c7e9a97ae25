/*
 * Handles taskAbort by sending the task id to the request, upload or download API that owns that
 * kind of task.
 */
package com.syvonix.lib.applet.api.network

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class TaskAbortApi(
        context: Context,
        private val requestHandler: RequestModule?,
        private val downloadHandler: DownloadFileApi?,
        private val uploadHandler: UploadApi?
) : BaseApi(context) {

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // type defaults to "request"; an unknown type, or a null handler for that type, does
        // nothing.
        val type = param.optString("type", "request")
        val taskId = param.optString("taskId")
        // No callback is ever invoked here, neither on success nor on a missing taskId.
        if (taskId.isNullOrEmpty()) {
            return
        }
        when (type) {
            "request" -> requestHandler?.abortTask(taskId)
            "uploadFile" -> uploadHandler?.cancelTask(taskId)
            "downloadFile" -> downloadHandler?.abortDownload(taskId)
            else -> {}
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("taskAbort")
    }

}
