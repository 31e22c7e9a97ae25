/*
 * Builds the Referer value for an applet's requests from its app id, version and store server.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppInfo

object RefererUtils {

    /**
     * The Referer of the applet's network calls: its page frame under its store's server, by app
     * id and version; empty without an app id.
     */
    @JvmStatic
    fun getReferer(info: FinAppInfo?): String {
        val appId = info?.appId
        if (appId.isNullOrEmpty()) return ""
        // Trailing slashes are dropped so that the server and the app id are joined by a single
        // slash.
        val server = info.finStoreConfig?.apiServer.orEmpty().trimEnd('/')
        return "$server/$appId/${info.appVersion.orEmpty()}/page-frame.html"
    }
}
