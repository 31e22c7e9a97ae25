package com.syvonix.lib.applet.data.favorite.model

/** One user's cached favourite state of one applet. */
data class FavoriteEntry(
    val userId: String,
    val appId: String,
    val isFavorite: Boolean
)
