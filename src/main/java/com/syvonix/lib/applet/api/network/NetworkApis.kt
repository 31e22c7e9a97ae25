/*
 * Builds the network modules. The request, download and upload instances in the list are the same
 * ones handed to TaskAbortApi, so an abort reaches the tasks those modules run.
 */
package com.syvonix.lib.applet.api.network

import android.app.Activity
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi

/**
 * The network modules of an applet's screen; taskAbort reaches the request, upload and download
 * modules among them.
 */
internal fun networkApis(activity: Activity, listener: ApiListener): List<BaseApi> {
    val request = RequestModule(activity, listener.appContext)
    val download = DownloadFileApi(activity, listener)
    val upload = UploadApi(activity, listener)
    return listOf(request, download, upload, TaskAbortApi(activity, request, download, upload), LocalIpModule(activity))
}
