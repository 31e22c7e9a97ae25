/*
 * Names files by the MD5 hex of their text, so equal URLs map to one file.
 */
package com.syvonix.lib.applet.utils

/**
 * File names derived from text: the same text always gives the same name.
 */
object NameUtils {

    /** The name of the file a URL is saved to. */
    @JvmStatic
    fun getName(url: String): String = hash(url)

    @JvmStatic
    fun hash(text: String): String = MD5Utils.getMD5String(text)
}
