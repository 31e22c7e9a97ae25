package com.syvonix.lib.applet.rest.request

import com.syvonix.lib.applet.interfaces.FinCallback
import okhttp3.Request

/**
 * One download: its url, which FinRequestManager uses to join requests for the same resource,
 * the request to send, and the callback that gets the result.
 */
class FinRequest<T>(
    val url: String,
    val request: Request,
    val callback: FinCallback<T>
)
