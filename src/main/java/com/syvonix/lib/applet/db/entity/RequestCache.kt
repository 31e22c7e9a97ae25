package com.syvonix.lib.applet.db.entity

/**
 * One request cache entry. createTime and maxAge are milliseconds; the entry is live through
 * createTime + maxAge.
 */
data class RequestCache(
    val cacheId: String,
    val createTime: Long,
    val maxAge: Long,
    val data: String?,
    val ruleId: String?
)
