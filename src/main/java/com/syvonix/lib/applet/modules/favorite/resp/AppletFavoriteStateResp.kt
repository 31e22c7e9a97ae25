package com.syvonix.lib.applet.modules.favorite.resp

/** The server's answer to a favourite state call. */
data class AppletFavoriteStateResp(
    val isFavorite: Boolean
)
