package com.syvonix.lib.applet.utils

import android.graphics.Color

/**
 * Colour tests for the system bars.
 */
object ColorUtil {

    /** Whether dark text reads best on [color]. */
    @JvmStatic
    fun isLightColor(color: Int): Boolean = Color.luminance(color) >= 0.5f
}
