/*
 * Declares the unencrypted v1 applet-server calls; each method only builds a Retrofit Call that
 * the caller runs, synchronously or with enqueue, and the reply body arrives wrapped in
 * ApiResponse.
 */
package com.syvonix.lib.applet.rest.api

import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

/**
 * The applet server's plain API. Each call's first argument is the store's FinStoreConfig as
 * JSON: StoreConfigInterceptor sends the call to that store's apiServer.
 */
interface AppletApi {

    /**
     * Asks for the latest framework release for organId and sdkVersion on this device; the reply
     * is a FrameworkInfo.
     */
    @GET("api/v1/mop/runtime/latest-basic-pack")
    fun latestFrameworkInfo(
        @Tag storeConfig: String,
        @Query("deviceId") deviceId: String,
        @Query("organId") organId: String,
        @Query("sdkVersion") sdkVersion: String
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * A null hashcode makes Retrofit leave that query parameter out; the QR signature travels in
     * the mop-qrcode-sign header and the signed AppletInfoReq in the body.
     */
    @POST("api/v1/mop/runtime/applet/code")
    fun getAppletInfoByCode(
        @Tag storeConfig: String,
        @Query("deviceId") deviceId: String,
        @Query("hashcode") hashcode: String?,
        @Header("mop-qrcode-sign") mopQrCodeSign: String,
        @Body req: AppletInfoReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * appId and sequence are path segments, so Retrofit URL-encodes them into the path instead of
     * the query.
     */
    @GET("api/v1/mop/runtime/applet/{appId}/version/{sequence}")
    fun getAppletInfoByVersion(
        @Tag storeConfig: String,
        @Query("deviceId") deviceId: String,
        @Path("appId") appId: String,
        @Path("sequence") sequence: Int
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Same null-hashcode rule as getAppletInfoByCode; the body carries the host's gray-release
     * rules for appId.
     */
    @POST("api/v1/mop/runtime/applet/gray")
    fun getGrayAppletInfo(
        @Tag storeConfig: String,
        @Query("deviceId") deviceId: String,
        @Query("hashcode") hashcode: String?,
        @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<FinStoreApp>>

    /** Uploads recorded events; the reply carries the server's report rules. */
    @POST("api/v1/mop/runtime/apm/report")
    fun privateReport(
        @Tag storeConfig: String,
        @Body req: PrivateReportReq,
        @Query("compressionType") compressionType: String
    ): Call<ApiResponse<ReportConfig>>
}
