/*
 * Keeps a shared in-memory cache of favorite flags per user and applet, kept in step with a remote
 * favorite service obtained from ApiServiceFactory. Each network method serializes the context's
 * store config to JSON with gSon, sends it with the request and enqueues the call through
 * Retrofit, so results arrive later in callbacks. Sync, add and remove replace the cached entry
 * for the user and applet on success, and isFavorite reads that entry, returning null until one
 * exists. The state-changing calls skip the request for offline stores, applets whose type is not
 * "release" or empty ids. getFavoriteList only checks the user id and leaves the cache untouched.
 */
package com.syvonix.lib.applet.favorite

import com.syvonix.lib.applet.data.favorite.model.FavoriteEntry
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.remote.api.ApiServiceFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import java.util.Vector

/**
 * The private constructor leaves the companion's lazy instance as the only manager, so every
 * caller shares one favorites list.
 */
class AppletFavoriteManager private constructor() {

    companion object {
        /**
         * Kotlin's lazy uses the synchronized mode by default, so concurrent first accesses still
         * create a single manager.
         */
        val instance by lazy { AppletFavoriteManager() }
    }

    // In-memory favorite states, one entry per user and applet
    private val favorites = Vector<FavoriteEntry>()

    /**
     * Returns null when either id is null; otherwise the first entry whose ids both match exactly.
     * Because every writer removes the match before adding, these paths keep at most one entry per
     * pair.
     */
    private fun findEntry(userId: String?, appId: String?): FavoriteEntry? {
        if (userId == null || appId == null) {
            return null
        }
        return favorites.firstOrNull { it.userId == userId && it.appId == appId }
    }

    /**
     * Null means no state has been cached for this pair yet, which is distinct from false, the
     * value stored after a successful removeFavorite.
     */
    fun isFavorite(
        userId: String?,
        appId: String?
    ): Boolean? {
        return findEntry(userId, appId)?.isFavorite
    }

    fun syncFavoriteState(
        appContext: FinAppContext
    ) {
        // Offline stores return without a request and without any callback, leaving the cache as
        // it was.
        val isOffline = appContext.finAppInfo.finStoreConfig.isOffline
        if (isOffline) {
            return
        }
        val appType = appContext.finAppInfo.appType
        // Only "release" applets are synced; for any other type the method ends without doing
        // anything.
        if (appType == "release") {
            val uiConfig = appContext.finAppConfig.uiConfig
            // The state is not fetched when the favorite menu is hidden.
            if (uiConfig.isHideFavoriteMenu) {
                return
            }

            // Null ids become "", so the single emptiness check below rejects both null and empty
            // values.
            val userId = appContext.finAppConfig.userId ?: ""
            val appId = appContext.appId ?: ""

            if (userId.isNotEmpty() && appId.isNotEmpty()) {
                val finStoreConfig = appContext.finAppInfo.finStoreConfig
                // The request is asynchronous; this method returns at once and the cache changes
                // only inside onResponse.
                ApiServiceFactory.getFavoriteApi()
                    .getFavoriteState(gSon.toJson(finStoreConfig), appId, userId)
                    .enqueue(object : Callback<ApiResponse<AppletFavoriteStateResp>> {
                        override fun onFailure(
                            call: Call<ApiResponse<AppletFavoriteStateResp>>,
                            t: Throwable
                        ) {
                            // A transport failure is only logged; the cached value, if any, stays
                            // as it was.
                            FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        }

                        override fun onResponse(
                            call: Call<ApiResponse<AppletFavoriteStateResp>>,
                            response: Response<ApiResponse<AppletFavoriteStateResp>>
                        ) {
                            if (response.isSuccessful) {
                                val data = (response.body() as ApiResponse<AppletFavoriteStateResp>).data
                                // When the body carries no data, nothing is cached and the method
                                // falls through.
                                if (data != null) {
                                    val entry = FavoriteEntry(userId, appId, data.isFavorite)
                                    // Replaces rather than appends: with (u1, a1, false) cached
                                    // and the server reporting true, the old entry is removed and
                                    // (u1, a1, true) is added.
                                    findEntry(userId, appId)?.let { favorites.remove(it) }
                                    favorites.add(entry)
                                    return
                                }
                            } else {
                                FLog.d("RestUtil", "response is not successful:${response}")
                                val error = ApiError.convert(response)
                                //if th message is empty, response body may have the error message
                                val errorMsg = error.errorMsg
                                // Picks the server message unless it is blank; for example an
                                // errorMsg of " " makes bodyError the message.
                                val message = if (errorMsg.isBlank()) error.bodyError else errorMsg
                                Throwable(message).localizedMessage
                            }
                        }
                    })
            }
        }
    }

    /**
     * Unlike syncFavoriteState, this does not check isHideFavoriteMenu, and each early rejection
     * calls onError synchronously before returning.
     */
    fun addFavorite(
        appContext: FinAppContext,
        onSuccess: () -> Unit,
        onError: () -> Unit
    ) {
        val isOffline = appContext.finAppInfo.finStoreConfig.isOffline
        if (isOffline) {
            onError.invoke()
            return
        }
        val appType = appContext.finAppInfo.appType
        if (appType != "release") {
            onError.invoke()
            return
        }
        val userId = appContext.finAppConfig.userId ?: ""
        val appId = appContext.appId ?: ""

        // A null user id or applet id was turned into "" above, so this also rejects missing ids.
        if (userId.isEmpty() || appId.isEmpty()) {
            onError.invoke()
            return
        }

        val finStoreConfig = appContext.finAppInfo.finStoreConfig
        // The change request carries the applet id first and the user id second.
        ApiServiceFactory.getFavoriteApi()
            .addFavorite(gSon.toJson(finStoreConfig), AppletFavoriteStateChangeReq(appId, userId))
            .enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
                override fun onResponse(
                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                    response: Response<ApiResponse<AppletFavoriteStateChangeResp>>
                ) {
                    if (response.isSuccessful) {
                        val data = response.body() as ApiResponse<AppletFavoriteStateChangeResp>
                        // The cached flag is set to true from the local ids alone, without reading
                        // any value from the response body.
                        val entry = FavoriteEntry(userId, appId, isFavorite = true)
                        findEntry(userId, appId)?.let { favorites.remove(it) }
                        favorites.add(entry)
                        // onSuccess runs after the cache update, so isFavorite already returns
                        // true inside it.
                        onSuccess.invoke()
                    } else {
                        FLog.d(
                            "RestUtil",
                            "response is not successful:${response}"
                        )
                        val error = ApiError.convert(response)
                        //if th message is empty, response body may have the error message
                        val errorMsg = error.errorMsg
                        val message = if (errorMsg.isBlank()) error.bodyError else errorMsg
                        val throwable =
                            Throwable(message)
                        // onError takes no arguments, so the message chosen above is not passed to
                        // the caller.
                        onError.invoke()
                        throwable.localizedMessage
                    }
                }

                override fun onFailure(
                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                    t: Throwable
                ) {
                    FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    // A transport failure leaves the cache unchanged and reports through the same
                    // onError as a rejected response.
                    onError()
                }
            })
    }

    /**
     * Takes the applet id from the context; a null id becomes "" and is rejected by the overload
     * it delegates to.
     */
    fun removeFavorite(
        appContext: FinAppContext,
        onSuccess: () -> Unit,
        onError: () -> Unit
    ) {
        val appId = appContext.appId ?: ""
        removeFavorite(appId, appContext, onSuccess, onError)
    }

    /**
     * The applet id may differ from the context's own applet, while the user id and store config
     * still come from appContext.
     */
    fun removeFavorite(
        // 小程序id
        appId: String,
        // 当前小程序
        appContext: FinAppContext,
        onSuccess: () -> Unit,
        onError: () -> Unit
    ) {
        val isOffline = appContext.finAppInfo.finStoreConfig.isOffline
        if (isOffline) {
            onError.invoke()
            return
        }
        val appType = appContext.finAppInfo.appType
        if (appType != "release") {
            onError.invoke()
            return
        }
        val userId = appContext.finAppConfig.userId ?: ""

        // Only the user id and the given appId are checked here.
        if (userId.isEmpty() || appId.isEmpty()) {
            onError()
            return
        }
        val finStoreConfig = appContext.finAppInfo.finStoreConfig
        ApiServiceFactory.getFavoriteApi()
            .removeFavorite(gSon.toJson(finStoreConfig), AppletFavoriteStateChangeReq(appId, userId))
            .enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
                override fun onResponse(
                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                    response: Response<ApiResponse<AppletFavoriteStateChangeResp>>
                ) {
                    if (response.isSuccessful) {
                        val data = response.body() as ApiResponse<AppletFavoriteStateChangeResp>
                        // A false entry is kept instead of deleting the pair, so isFavorite then
                        // returns false rather than null.
                        val entry = FavoriteEntry(userId, appId, isFavorite = false)
                        findEntry(userId, appId)?.let { favorites.remove(it) }
                        favorites.add(entry)
                        // Called after the cache holds the false entry.
                        onSuccess.invoke()
                    } else {
                        FLog.d(
                            "RestUtil",
                            "response is not successful:${response}"
                        )
                        val error = ApiError.convert(response)
                        //if th message is empty, response body may have the error message
                        val errorMsg = error.errorMsg
                        val message = if (errorMsg.isBlank()) error.bodyError else errorMsg
                        val throwable =
                            Throwable(message)
                        onError.invoke()
                        throwable.localizedMessage
                    }
                }

                override fun onFailure(
                    call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                    t: Throwable
                ) {
                    FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    onError()
                }
            })
    }

    /**
     * Checks only the user id; there is no offline or applet-type check here. A null page or
     * pageSize is passed to the API as it is.
     */
    fun getFavoriteList(
        appContext: FinAppContext,
        page: Int?,
        pageSize: Int?,
        onSuccess: (FavoriteAppletListResp) -> Unit,
        onError: () -> Unit) {

        val userId = appContext.finAppConfig.userId ?: ""
        if (userId.isEmpty()) {
            onError()
            return
        }

        val finStoreConfig = appContext.finAppInfo.finStoreConfig
        ApiServiceFactory.getFavoriteApi()
            .getFavoriteList(gSon.toJson(finStoreConfig), userId, page, pageSize)
            .enqueue(object : Callback<ApiResponse<FavoriteAppletListResp>> {
                override fun onResponse(
                    call: Call<ApiResponse<FavoriteAppletListResp>>,
                    response: Response<ApiResponse<FavoriteAppletListResp>>
                ) {
                    if (response.isSuccessful) {
                        val data = response.body() as ApiResponse<FavoriteAppletListResp>
                        // Hands the server's data straight to onSuccess; the favorites cache is
                        // not updated from the list.
                        onSuccess.invoke(data.data)
                    } else {
                        FLog.d(
                            "RestUtil",
                            "response is not successful:${response}"
                        )
                        val error = ApiError.convert(response)
                        //if th message is empty, response body may have the error message
                        val errorMsg = error.errorMsg
                        val message = if (errorMsg.isBlank()) error.bodyError else errorMsg
                        val throwable =
                            Throwable(message)
                        throwable.localizedMessage
                        // onError comes after the message is built and, as in the other methods,
                        // receives no details.
                        onError.invoke()
                    }
                }

                override fun onFailure(
                    call: Call<ApiResponse<FavoriteAppletListResp>>,
                    t: Throwable
                ) {
                    FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    // Transport failures are logged and then reported through onError as well.
                    onError()
                }
            })
    }
}
