package com.syvonix.lib.applet.utils

/**
 * Path helpers.
 */
object PathUtils {

    /** Whether [path] is a file system path from the root. */
    @JvmStatic
    fun isAbsolutePath(path: String?): Boolean = path?.startsWith("/") == true
}
