/*
 * Declares the per-user favourite calls: reading one applet's state, adding or removing it, and
 * paging through the list; each method returns a Call that has not been started.
 */
package com.syvonix.lib.applet.rest.api

import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.rest.model.ApiResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Tag

/**
 * The applet server's favourite API. Each call's first argument is the store's FinStoreConfig as
 * JSON: StoreConfigInterceptor sends the call to that store's apiServer.
 */
interface FavoriteApi {

    /**
     * Both appId and userId are required query values; the reply holds the favourite state of that
     * applet for that user.
     */
    @GET("api/v1/mop/applet/favorite/state")
    fun getFavoriteState(
        @Tag storeConfig: String,
        @Query("appId") appId: String,
        @Query("userId") userId: String
    ): Call<ApiResponse<AppletFavoriteStateResp>>

    @POST("api/v1/mop/applet/favorite/add")
    fun addFavorite(
        @Tag storeConfig: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * Uses the same request body type as addFavorite; only the path differs.
     */
    @POST("api/v1/mop/applet/favorite/remove")
    fun removeFavorite(
        @Tag storeConfig: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * page and pageSize may be null, and Retrofit then leaves them out of the query.
     */
    @GET("api/v1/mop/applet/favorite/list")
    fun getFavoriteList(
        @Tag storeConfig: String,
        @Query("userId") userId: String,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?
    ): Call<ApiResponse<FavoriteAppletListResp>>
}
