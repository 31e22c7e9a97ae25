/*
 * Splits a request's outcome into two fun interfaces, so callers can pass separate lambdas for
 * failure and for the response.
 */
package com.syvonix.lib.applet.net

import java.io.IOException

/** Told when a request of FinHttpManager could not be made or read. */
fun interface FinHttpFailureCallback {
    fun onFailure(e: IOException)
}

/** Told the response of a request of FinHttpManager, on OkHttp's thread. */
fun interface FinHttpResponseCallback {
    fun onResponse(response: FinHttpResponse)
}
