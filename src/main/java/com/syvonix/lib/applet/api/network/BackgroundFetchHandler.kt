/*
 * Keeps background-fetch state in a store requested by API server, app id and user id: a token the
 * applet sets, and the responses fetched from the applet's pre-fetch and periodic URLs. fetch()
 * writes responses under "pre" and "periodic", and the token setter writes under "token". The two
 * getters read those same keys back into callback results. Every call looks up the store again
 * from the current FinAppContext values.
 */
package com.syvonix.lib.applet.api.network

import android.app.Application
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.cache.BackgroundFetchDao
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.FinHttpManager
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONObject

internal class BackgroundFetchHandler(private val application: Application, private val finAppContext: FinAppContext) {

    companion object {
        private const val TAG = "BackgroundFetchHandler"
    }

    private fun getDatabase(): StoreManager {
        return StoreManager.getInstance(application)
    }

    private fun getBackgroundFetchStore(): BackgroundFetchDao {
        val apiUrl = finAppContext.finAppInfo.finStoreConfig.apiServer
        val appId = finAppContext.appConfig.appId
        val userId = finAppContext.finAppConfig.userId
        FLog.d(TAG, "getBackgroundFetchStore: apiUrl: $apiUrl ; appId: $appId ; userId: $userId")
        return getDatabase().getSettingStore(apiUrl, appId, userId)
    }


    /**
     * At the applet's start: requests its preFetchUrl and backgroundFetchUrl, with the stored
     * token as the query parameter "token" when there is one, and keeps each answer under "pre"
     * and "periodic" with the time it came.
     */
    fun fetch() {
        val info = finAppContext.finAppInfo
        // Null or blank URLs are dropped, and with none left the method returns before touching
        // the store.
        val urls = mapOf("pre" to info.preFetchUrl, "periodic" to info.backgroundFetchUrl).filterValues { !it.isNullOrBlank() }
        if (urls.isEmpty()) return
        val store = getBackgroundFetchStore()
        val token = store.query("token")?.token
        urls.forEach { (fetchType, url) ->
            val httpUrl = HttpUrl.parse(url!!) ?: return@forEach
            val target = if (token.isNullOrEmpty()) httpUrl else httpUrl.newBuilder().addQueryParameter("token", token).build()
            FinHttpManager.instance.request(
                okHttpRequest = Request.Builder().url(target).build(),
                finHttpFailureCallback = { e -> FLog.e(TAG, "fetch $fetchType failed", e) },
                finHttpResponseCallback = { response ->
                    store.insert(BackgroundFetchData(fetchType, fetchedData = response.string(), timeStamp = System.currentTimeMillis()))
                }
            )
        }
    }

    fun setBackgroundFetchToken(event: String, param: JSONObject, callback: ICallback) {
        // optString gives an empty string for a missing key, so absent and empty tokens both fail
        // here.
        val token = param.optString("token")
        if (token.isNullOrEmpty()) {
            callback.onFail(apiFail(event, "token is invalid"))
            return
        }
        // Stored under the key "token", which is the record fetch() reads to add the query
        // parameter.
        val backgroundFetchData = BackgroundFetchData("token", token = token)
        getBackgroundFetchStore().insert(backgroundFetchData)
        callback.onSuccess(null)
    }


    fun getBackgroundFetchToken(event: String, param: JSONObject, callback: ICallback) {
        val backgroundFetchData = getBackgroundFetchStore().query("token")
        val token = backgroundFetchData?.token
        // A stored record with an empty token counts as not found.
        if (token.isNullOrEmpty()) {
            callback.onFail(apiFail(event, "token not found"))
        } else {
            callback.onSuccess(apiOk(event).apply { put("token", backgroundFetchData?.token) })
        }

    }

    fun getBackgroundFetchData(event: String, param: JSONObject, callback: ICallback) {
        val fetchType: String? = param.optString("fetchType")

        // Only the two keys that fetch() writes are accepted.
        if (fetchType == null || (fetchType != "pre" && fetchType != "periodic")) {
            callback.onFail(apiFail(event, "invalid fetchType"))
            return
        }

        val backgroundFetchData = getBackgroundFetchStore().query(fetchType)
        val fetchedData = backgroundFetchData?.fetchedData
        if (fetchedData.isNullOrEmpty()) {
            callback.onFail(apiFail(event, "data not found"))
        } else {
            // JSONObject.put with a null value removes the key, so missing start params leave
            // path, query or scene out of the result.
            callback.onSuccess(apiOk(event).apply {
                put("fetchedData", backgroundFetchData?.fetchedData)
                put("timeStamp", backgroundFetchData?.timeStamp)
                put("path", finAppContext.startParams?.pageURL)
                put("query", finAppContext.startParams?.launchParams)
                put("scene", finAppContext.startParams?.scene)
            })
        }
    }


}
