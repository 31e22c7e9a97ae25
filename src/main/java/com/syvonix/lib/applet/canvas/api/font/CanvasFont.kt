/*
 * Turns a CSS-style font string into italic, bold, size and family. It then turns those values
 * into an Android typeface and text size. parse is the only way to build one, and resolve is
 * called afterwards with a context.
 */
package com.syvonix.lib.applet.canvas.api.font

import android.content.Context
import android.graphics.Typeface

/**
 * A CSS font string of a canvas ("italic bold 16px serif"): style, weight, size and family.
 */
class CanvasFont private constructor(
    val italic: Boolean,
    val bold: Boolean,
    val sizePx: Float,
    val family: String?
) {

    /** The typeface and text size, in pixels, to draw with. */
    class Resolved(val typeface: Typeface, val size: Float)

    fun resolve(context: Context): Resolved {
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        /**
         * A null family gives the platform's default family in the chosen style; a new Typeface is
         * asked for on every call.
         */
        return Resolved(Typeface.create(family, style), sizePx)
    }

    companion object {
        /**
         * Used when no token matches SIZE, so "bold serif" gives 10px.
         */
        private const val DEFAULT_SIZE = 10f
        /**
         * Matches whole tokens only, such as "16px" or "12.5px"; "16pt", "2em" or ".5px" do not
         * count as a size.
         */
        private val SIZE = Regex("""(\d+(?:\.\d+)?)px""")

        fun parse(font: String): CanvasFont {
            val tokens = font.trim().split(Regex("\\s+"))
            // The first size token splits the string: the tokens before it are style and weight,
            // and the tokens after it are the family.
            val sizeIndex = tokens.indexOfFirst { SIZE.matches(it) }
            // matchEntire cannot be null here, because the same regex has just matched this token.
            val size = if (sizeIndex >= 0) SIZE.matchEntire(tokens[sizeIndex])!!.groupValues[1].toFloat() else DEFAULT_SIZE
            val head = if (sizeIndex >= 0) tokens.subList(0, sizeIndex) else tokens
            // For "italic bold 16px 'Open Sans'" the family is Open Sans: the tail is joined with
            // single spaces and its outer quotes are trimmed. Without a size token, the family is
            // null even if one is written, so "bold serif" drops serif.
            val family = if (sizeIndex >= 0) tokens.drop(sizeIndex + 1).joinToString(" ").trim('"', '\'').ifEmpty { null } else null
            // "bold", "bolder" or a numeric weight of 600 or more counts as bold; "500", "lighter"
            // and "normal" (which parses to no number and so to 0) do not.
            val bold = head.any { it == "bold" || it == "bolder" || (it.toIntOrNull() ?: 0) >= 600 }
            return CanvasFont(head.contains("italic") || head.contains("oblique"), bold, size, family)
        }
    }
}
