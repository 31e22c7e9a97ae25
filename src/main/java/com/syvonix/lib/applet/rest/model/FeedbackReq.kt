package com.syvonix.lib.applet.rest.model

/**
 * A feedback as sent to the applet server: [images] and [logPath] are the server's names of the
 * uploaded files, comma-separated for images.
 */
data class FeedbackReq(
    val type: String,
    val subType: String,
    val content: String,
    val images: String,
    val appId: String,
    val appName: String?,
    val hostAppName: String,
    val appVersion: String?,
    val sdkVersion: String,
    val systemVersion: String,
    val brand: String,
    val model: String,
    val contact: String,
    val logPath: String
)
