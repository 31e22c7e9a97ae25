package com.syvonix.lib.applet.modules.favorite.req

/** The body of a favourite add or remove call. */
data class AppletFavoriteStateChangeReq(
    val appId: String,
    val userId: String
)
