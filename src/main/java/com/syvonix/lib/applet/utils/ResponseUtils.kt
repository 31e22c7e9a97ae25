/*
 * Derives a file name and an extension for a downloaded body from its headers and its request URL.
 */
package com.syvonix.lib.applet.utils

import okhttp3.Response
import java.io.File

object ResponseUtils {

    /**
     * The name the server gives the body in Content-Disposition, else the last segment of the
     * url's path; empty when neither has one.
     */
    fun getFileName(response: Response): String {
        val disposition = response.header("Content-Disposition").orEmpty()
        // The name stops at a quote or a semicolon, and File(...).name keeps only its last path
        // part: "dir/a.pdf" gives "a.pdf".
        Regex("filename=\"?([^\";]+)\"?").find(disposition)?.let { return File(it.groupValues[1]).name }
        return response.request().url().pathSegments().lastOrNull().orEmpty()
    }

    /**
     * ".<subtype>" of an image's content type, else the extension of the URL's last segment, else "".
     * For example "image/png" gives ".png".
     */
    @JvmStatic
    fun getFileSuffix(response: Response): String {
        val type = response.body()?.contentType()
        if (type != null && type.type() == "image") {
            // Images take the subtype even when the URL has its own extension: "image/jpeg" gives
            // ".jpeg".
            return "." + type.subtype()
        }
        val segment = response.request().url().pathSegments().lastOrNull().orEmpty()
        // A segment without a dot, such as "download", gives "" rather than ".".
        return segment.substringAfterLast('.', "").takeIf { it.isNotEmpty() }?.let { ".$it" }.orEmpty()
    }
}
