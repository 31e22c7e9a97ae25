/*
 * Keeps background-fetch data as a scoped file store under backgroundfetch/<directory>, keyed by
 * each record's key. insert and query are thin wrappers over the inherited upsert and loadAll.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.BackgroundFetchData

/**
 * The background-fetch records of one directory (API server, app id and user, as StoreManager
 * builds it), one record per key.
 */
class BackgroundFetchDao(private val directory: String, context: Context, debuggable: Boolean) :
    ScopedFileStore<BackgroundFetchData>(context, debuggable) {

    override fun fromJson(content: String): BackgroundFetchData? {
        return gson.fromJson(content, BackgroundFetchData::class.java)
    }

    override fun getKey(entity: BackgroundFetchData): String {
        return entity.key
    }

    override fun getSubDirectory(): String {
        return "/backgroundfetch/$directory"
    }

    /**
     * A record with the same key is replaced whole.
     */
    fun insert(data: BackgroundFetchData) {
        upsert(data)
    }

    fun query(key: String): BackgroundFetchData? {
        // Loads every record to find one; the result is null when no key matches or when loadAll
        // gives null.
        return loadAll()?.find { it.key == key }
    }
}
