/*
 * Sends files and feedback to a store's net disk through one lazily created Retrofit API. Each
 * call passes the store config serialized to JSON with gSon, together with its payload. Both calls
 * go through one generic callback that turns every outcome into either onSuccess or onFail.
 */
package com.syvonix.lib.applet.netdisk

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.api.NetDiskApi
import com.syvonix.lib.applet.rest.api.apiRetrofit
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.rest.model.NetDiskFile
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Uploads files to a store's net disk and sends feedback to it. Answers come on OkHttp's thread;
 * a reply other than 2xx with data fails with its message.
 */
class NetDiskManager private constructor() {

    companion object {
        /**
         * Created on the first getInstance call. Kotlin's default lazy is synchronized, so
         * creation happens once even across threads.
         */
        private val manager by lazy { NetDiskManager() }

        fun getInstance(): NetDiskManager = manager
    }

    private val api by lazy { apiRetrofit.create(NetDiskApi::class.java) }

    fun uploadFile(storeConfig: FinStoreConfig, file: File, onSuccess: (NetDiskFile) -> Unit, onFail: (String?) -> Unit) {
        // The whole file is sent as raw octet-stream under the form field "file", and the part
        // keeps the file's own name.
        val body = RequestBody.create(MediaType.parse("application/octet-stream"), file)
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        api.upload(gSon.toJson(storeConfig), part).enqueue(callback({ onSuccess(it) }, onFail))
    }

    fun submitFeedback(storeConfig: FinStoreConfig, req: FeedbackReq, onSuccess: () -> Unit, onFail: (String?) -> Unit) {
        api.feedback(gSon.toJson(storeConfig), req).enqueue(callback({ onSuccess() }, onFail))
    }

    private fun <T : Any> callback(onSuccess: (T) -> Unit, onFail: (String?) -> Unit) = object : Callback<ApiResponse<T>> {
        override fun onResponse(call: Call<ApiResponse<T>>, response: Response<ApiResponse<T>>) {
            val data = response.body()?.data
            // A 2xx reply whose body or data is null still fails. For example, a 200 reply with
            // null data reaches onFail as "200" followed by the status message.
            if (response.isSuccessful && data != null) onSuccess(data) else onFail("${response.code()} ${response.message()}")
        }

        // Transport errors pass only the throwable's message, which can be null.
        override fun onFailure(call: Call<ApiResponse<T>>, t: Throwable) = onFail(t.message)
    }
}
