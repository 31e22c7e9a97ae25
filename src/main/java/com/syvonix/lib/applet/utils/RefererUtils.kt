package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * The Referer the applet's own requests carry: the applet's id and version; "" without an id.
 */
object RefererUtils {

    @JvmStatic
    fun getReferer(info: FinAppInfo?): String {
        val appId = info?.appId ?: return ""
        return "https://$appId/${info.appVersion.orEmpty()}/page-frame.html"
    }
}
