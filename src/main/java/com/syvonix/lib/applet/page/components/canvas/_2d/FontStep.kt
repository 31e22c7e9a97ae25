/*
 * Turns a font call into a draw step that changes only the text size, taken from the font string.
 * Family, weight and style words in the string are dropped, so the typeface is left as it was.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class FontStep(val outer: PaintFactoryMapProvider) :
    Function2<String, JSONArray, DrawStep> by { method, data ->
        // Takes the last "<n>px" token of the font string as the text size, -1 if there is none
        Canvas2DContext.CreateExtraAction.builder {
            // A missing argument gives an empty string, which yields no tokens and so falls back
            // to -1.
            data.optString(0, "")
                .trim()
                .split(" ")
                .filter {
                    // Splitting on single spaces leaves empty tokens where spaces repeat, as in
                    // "bold  16px"; this drops them.
                    it.isNotEmpty()
                }
                .lastOrNull {
                    // Only whole integer tokens match, so "bold 16px serif" gives 16, while "bold
                    // 12.5px serif" gives -1.
                    Regex("""\d+px""").matches(it)
                }?.replace("px", "", true)
                ?.toFloat() ?: -1f
        }.onDraw { canvas, paint, value ->
            if (value > 0) {
                // A non-positive value, including the -1 fallback, leaves the current text size
                // unchanged.
                paint.textSize = value
            }
        }.createStep(outer.context)
    }
