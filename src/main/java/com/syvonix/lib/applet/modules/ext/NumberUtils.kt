package com.syvonix.lib.applet.modules.ext

/**
 * Number helpers for callers written in Java style.
 */
object NumberUtils {

    @JvmStatic
    fun orZero(value: Int?): Int = value ?: 0
}
