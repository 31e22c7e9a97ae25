/*
 * Builds the favourites API from the shared apiRetrofit once, on first use, and returns that same
 * instance afterwards.
 */
package com.syvonix.lib.applet.remote.api

import com.syvonix.lib.applet.rest.api.FavoriteApi
import com.syvonix.lib.applet.rest.api.apiRetrofit

/** Hands out the applet server's APIs that are not reached through getAppletApi. */
object ApiServiceFactory {

    private val favoriteApiInstance by lazy { apiRetrofit.create(FavoriteApi::class.java) }

    fun getFavoriteApi(): FavoriteApi = favoriteApiInstance
}
