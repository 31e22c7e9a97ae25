package com.syvonix.lib.applet.rest.model

/**
 * Asks for the applet behind a QR code id.
 */
class AppletInfoReq(
    val sdkApiServer: String?,
    val codeId: String,
    val list: List<String>,
    val ext: List<AppletInfoReqExt>,
    val type: String
) : SignedRequest()

/**
 * One extra key and value sent with an AppletInfoReq.
 */
data class AppletInfoReqExt(val key: String, val value: String?)
