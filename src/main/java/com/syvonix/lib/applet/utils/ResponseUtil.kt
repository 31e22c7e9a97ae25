package com.syvonix.lib.applet.utils

import okhttp3.Response

/**
 * What a downloaded file is named after.
 */
object ResponseUtil {

    /**
     * ".<subtype>" of an image's content type, else the extension of the URL's last segment, else "".
     * For example "image/png" gives ".png".
     */
    @JvmStatic
    fun getFileSuffix(response: Response): String {
        val type = response.body()?.contentType()
        if (type != null && type.type() == "image") {
            return "." + type.subtype()
        }
        val segment = response.request().url().pathSegments().lastOrNull().orEmpty()
        return segment.substringAfterLast('.', "").takeIf { it.isNotEmpty() }?.let { ".$it" }.orEmpty()
    }
}
