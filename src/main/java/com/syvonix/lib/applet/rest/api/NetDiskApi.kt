/*
 * Declares the calls for uploading a file to the store's net disk and for posting feedback that
 * refers to uploaded files by the paths the server returned.
 */
package com.syvonix.lib.applet.rest.api

import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.rest.model.NetDiskFile
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Tag

/**
 * The applet server's net disk and feedback API. Each call's first argument is the store's
 * FinStoreConfig as JSON: StoreConfigInterceptor sends the call to that store's apiServer.
 */
interface NetDiskApi {

    @Multipart
    @POST("api/v1/mop/netdisk/upload")
    fun upload(@Tag storeConfig: String, @Part file: MultipartBody.Part): Call<ApiResponse<NetDiskFile>>

    @POST("api/v1/mop/applet/feedback")
    fun feedback(@Tag storeConfig: String, @Body req: FeedbackReq): Call<ApiResponse<Any>>
}
