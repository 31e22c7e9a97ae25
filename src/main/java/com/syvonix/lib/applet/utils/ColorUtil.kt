/*
 * Lower-cases page colour text and parses it into an ARGB int, rewriting the short hex form and
 * the alpha-last hex form into what Color.parseColor accepts.
 */
package com.syvonix.lib.applet.utils

import android.graphics.Color

/**
 * Reads colours as pages write them: #rgb, #rrggbb, #rrggbbaa, rgb(), rgba() or a colour name.
 */
object ColorUtil {

    /** The colour, or transparent when [color] is missing or unreadable. */
    @JvmStatic
    fun parseColor(color: String?): Int {
        val c = color?.trim()?.lowercase() ?: return Color.TRANSPARENT
        return try {
            when {
                c.startsWith("rgb") -> {
                    // For "rgba(255, 0, 0, 0.5)" the parts are 255, 0, 0 and 0.5, which gives
                    // alpha 127; a missing fourth part means opaque.
                    val parts = c.substringAfter('(').substringBefore(')').split(',').map { it.trim() }
                    val alpha = parts.getOrNull(3)?.toFloat() ?: 1f
                    Color.argb((alpha * 255).toInt(), parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
                }
                // "#abc" doubles each digit into "#aabbcc".
                c.startsWith("#") && c.length == 4 -> Color.parseColor("#" + c.drop(1).map { "$it$it" }.joinToString(""))
                // Moves alpha to the front: "#11223380" becomes "#80112233".
                c.startsWith("#") && c.length == 9 -> Color.parseColor("#" + c.substring(7) + c.substring(1, 7))
                else -> Color.parseColor(c)
            }
        } catch (e: Exception) {
            Color.TRANSPARENT
        }
    }

    /** Whether dark text reads best on [color]. */
    @JvmStatic
    fun isLightColor(color: Int): Boolean = Color.luminance(color) >= 0.5f
}
