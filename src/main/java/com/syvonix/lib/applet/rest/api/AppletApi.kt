package com.syvonix.lib.applet.rest.api

import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Tag

/**
 * The applet server's plain API. Each call's first argument is the store's FinStoreConfig as
 * JSON: StoreConfigInterceptor sends the call to that store's apiServer.
 */
interface AppletApi {

    @GET("api/v1/mop/runtime/latest-basic-pack")
    fun latestFrameworkInfo(
        @Tag storeConfig: String,
        @Query("deviceId") deviceId: String,
        @Query("organId") organId: String,
        @Query("sdkVersion") sdkVersion: String
    ): Call<ApiResponse<FrameworkInfo>>
}
