/*
 * Adapts an ApiResult to an ICallback. On success the result's data is put under "data" in an
 * apiOk payload for the tag. On failure the data is passed to apiFail instead.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.api.ApiResult
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback

internal class ApiResultCallback(private val callback: ICallback, private val tag: String) :
    (ApiResult) -> Unit {

    override operator fun invoke(it: ApiResult) = handleResult(it)

    fun handleResult(it: ApiResult) {
        if (it.isSuccess()) {
            callback.onSuccess(apiOk(tag).apply {
                put("data", it.data)
            })
        } else {
            callback.onFail(apiFail(tag, it.data))
        }
    }
}
