/*
 * Serves request-cache operations for one applet over a DAO scoped by API server, app id and user
 * id. Every operation fetches the DAO afresh through getDao and reads or writes entries keyed by
 * cacheId. getCache returns a JSON string directly. The others report through an ICallback and,
 * apart from addCache's data check, answer onSuccess with null.
 */
package com.syvonix.lib.applet.api.file

import android.app.Activity

import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.cache.RequestCacheDao
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.RequestCache
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class RequestCacheHandler(private val activity: Activity, private val apiListener: ApiListener) {

    private fun openDatabase(): StoreManager {
        return StoreManager.getInstance(activity.application)
    }

    /**
     * Looks up one entry and wraps its metadata in apiOk; an unknown id yields an empty data
     * object. Times are in milliseconds: createTime 1000 with maxAge 500, checked at 1600, gives
     * 1600 > 1500, so the entry counts as expired.
     */
    fun getCache(event: String, param: JSONObject): String {
        val id = param.optString("cacheId")
        val cacheData = getDao().queryCache(id)
        if (null != cacheData) {
            val createTime = cacheData.createTime
            val maxAge = cacheData.maxAge
            val currentTime = System.currentTimeMillis()
            val res = JSONObject()
            res.put("cacheId", cacheData.cacheId)
            res.put("createTime", cacheData.createTime)
            res.put("maxAge", cacheData.maxAge)
            res.put("ruleId", cacheData.ruleId)
            val isCacheExpired = currentTime > (createTime + maxAge)
            FLog.d(
                "RequestCacheModule", "isCacheExpired: " +
                        "$isCacheExpired ;  cacheData: ${gSon.toJson(cacheData)}"
            )
            // Expired entries are returned without their data
            if (!isCacheExpired) {
                res.put("data", cacheData.data)
            }
            return apiOk(event).apply {
                put("data", res)
            }.toString()
        }
        return apiOk(event).apply {
            put("data", JSONObject())
        }.toString()
    }

    /**
     * A missing cacheIds array deletes nothing but still reports success. Otherwise the ids are
     * deleted one at a time.
     */
    fun deleteCaches(param: JSONObject, callback: ICallback) {
        val ids = param.optJSONArray("cacheIds")
        if (null != ids) {
            for (i in 0 until ids.length()) {
                val id = ids.optString(i)
                getDao().deleteCache(id)
            }
        }
        callback.onSuccess(null)
    }


    /**
     * Empty or absent data fails the call. Other missing fields default to an empty string or 0,
     * and a maxAge of 0 makes the entry expire as soon as the clock passes createTime.
     */
    fun addCache(event: String, param: JSONObject, callback: ICallback) {
        val data = param.optString("data")
        if (data.isNullOrEmpty()) {
            return callback.onFail(apiFail(event, "data is invalid"))
        }
        val cacheId = param.optString("cacheId")
        val createTime = param.optLong("createTime")
        val maxAge = param.optLong("maxAge")
        val ruleId = param.optString("ruleId")
        getDao().insertCache(RequestCache(cacheId, createTime, maxAge, data, ruleId))
        callback.onSuccess(null)
    }

    fun deleteCache(param: JSONObject, callback: ICallback) {
        val id = param.optString("cacheId")
        getDao().deleteCache(id)
        callback.onSuccess(null)
    }

    fun clearCaches(callback: ICallback) {
        getDao().clearAll()
        callback.onSuccess(null)
    }

    /**
     * Scoping by server, app and user keeps each applet's entries apart. The store is looked up on
     * every call rather than held in a field.
     */
    private fun getDao(): RequestCacheDao {
        val appContext = apiListener.appContext
        return openDatabase()
            .getCacheStore(
                appContext.finAppInfo.finStoreConfig.apiServer,
                appContext.appConfig.appId,
                appContext.finAppConfig.userId
            )
    }
}
