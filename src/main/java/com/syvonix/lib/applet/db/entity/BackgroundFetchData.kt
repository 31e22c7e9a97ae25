package com.syvonix.lib.applet.db.entity

/**
 * One background-fetch record, stored under key: "token" holds the token, "pre" and "periodic"
 * hold fetched data.
 */
data class BackgroundFetchData(
    val key: String,
    val token: String? = null,
    val fetchedData: String? = null,
    val timeStamp: Long? = null
)
