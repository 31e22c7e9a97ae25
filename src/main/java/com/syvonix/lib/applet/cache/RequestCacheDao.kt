/*
 * File store of request caches under requestcache/<directory>, keyed by cacheId. Each method is a
 * thin call into the inherited upsert, loadAll, removeById or clear.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.RequestCache

/**
 * The request caches of one directory (API server, app id and user, as StoreManager builds it),
 * one entry per cacheId.
 */
class RequestCacheDao(private val directory: String, context: Context, debuggable: Boolean) :
    ScopedFileStore<RequestCache>(context, debuggable) {

    override fun fromJson(content: String): RequestCache? {
        return gson.fromJson(content, RequestCache::class.java)
    }

    override fun getKey(entity: RequestCache): String {
        return entity.cacheId
    }

    override fun getSubDirectory(): String {
        return "/requestcache/$directory"
    }

    /**
     * An entry with the same cacheId is replaced.
     */
    fun insertCache(cache: RequestCache) {
        upsert(cache)
    }

    fun queryCache(cacheId: String): RequestCache? {
        // Reads every entry to find one; the result is null when none matches or when loadAll
        // gives null.
        return loadAll()?.find { it.cacheId == cacheId }
    }

    fun deleteCache(cacheId: String) {
        // The cacheId is the key the inherited removal looks up.
        removeById(cacheId)
    }

    fun clearAll() {
        // Empties the store through the inherited clear.
        clear()
    }
}
