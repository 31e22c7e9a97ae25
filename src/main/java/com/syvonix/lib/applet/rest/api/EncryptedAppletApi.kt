/*
 * Declares the v2 applet-server calls; each reply wraps its payload in EncryptInfo, which the
 * caller decrypts with decryptInfo before using the data.
 */
package com.syvonix.lib.applet.rest.api

import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Tag

/**
 * The applet server's API for stores with encryptServerData: the reply's data is encrypted and
 * carries back the uuid sent with the request. The first argument is as in AppletApi.
 */
interface EncryptedAppletApi {

    /**
     * A GET has no body, so the uuid goes as a query parameter here; the POST calls send it inside
     * their SignedRequest body.
     */
    @GET("api/v2/mop/runtime/latest-basic-pack")
    fun latestFrameworkInfoEncrypted(
        @Tag storeConfig: String,
        @Query("deviceId") deviceId: String,
        @Query("organId") organId: String,
        @Query("sdkVersion") sdkVersion: String,
        @Query("uuid") uuid: String
    ): Call<ApiResponse<EncryptInfo<FrameworkInfo>>>

    /**
     * Same parameters as the v1 getAppletInfoByCode, with the reply encrypted; a null hashcode
     * drops the query parameter.
     */
    @POST("api/v2/mop/runtime/applet/code")
    fun getEncryptedAppletInfoByCode(
        @Tag storeConfig: String,
        @Query("deviceId") deviceId: String,
        @Query("hashcode") hashcode: String?,
        @Header("mop-qrcode-sign") mopQrCodeSign: String,
        @Body req: AppletInfoReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * Unlike the v1 version lookup, appId and sequence travel in the signed body, together with
     * userId, instead of in the path.
     */
    @POST("api/v2/mop/runtime/applet/version")
    fun getEncryptedAppletInfoByVersion(
        @Tag storeConfig: String,
        @Query("deviceId") deviceId: String,
        @Body req: AppletInfoVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * Gray-release lookup with the same body as the v1 call; only the reply differs.
     */
    @POST("api/v2/mop/runtime/applet/gray")
    fun getEncryptedGrayAppletInfo(
        @Tag storeConfig: String,
        @Query("deviceId") deviceId: String,
        @Query("hashcode") hashcode: String?,
        @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>
}
