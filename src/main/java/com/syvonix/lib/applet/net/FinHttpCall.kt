/*
 * Wraps an OkHttp call so callers can cancel it or check its state.
 */
package com.syvonix.lib.applet.net

import okhttp3.Call

class FinHttpCall(private val call: Call) {

    fun cancel() {
        call.cancel()
    }

    fun isExecuted() = call.isExecuted

    fun isCanceled() = call.isCanceled

}
