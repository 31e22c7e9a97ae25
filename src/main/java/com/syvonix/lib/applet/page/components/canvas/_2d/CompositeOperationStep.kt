/*
 * Turns a compositing-mode request into a draw step that sets a PorterDuff transfer mode on the
 * paint. The builder block maps the first JSON argument to a PorterDuffXfermode, onDraw assigns
 * that value to paint.xfermode, and createStep binds the step to the context of the
 * PaintFactoryMapProvider.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

/**
 * Implements Function2 by delegating to the lambda, so calling an instance with a method name and
 * an argument array returns the DrawStep. The method name is not read here; only data index 0
 * picks the mode.
 */
internal class CompositeOperationStep(val outer: PaintFactoryMapProvider) :
    Function2<String, JSONArray, DrawStep> by { method, data ->
        Canvas2DContext.CreateExtraAction.builder {
            // Unlisted names and a missing argument fall back to the normal SRC_OVER blend;
            // "copy" replaces destination pixels with SRC, and "lighter" maps to ADD.
            PorterDuffXfermode(
                when (data.optString(0)) {
                    "destination-out" -> PorterDuff.Mode.DST_OUT
                    "source-in" -> PorterDuff.Mode.SRC_IN
                    "darken" -> PorterDuff.Mode.DARKEN
                    "source-out" -> PorterDuff.Mode.SRC_OUT
                    "overlay" -> PorterDuff.Mode.OVERLAY
                    "screen" -> PorterDuff.Mode.SCREEN
                    "source-atop" -> PorterDuff.Mode.SRC_ATOP
                    "source-over" -> PorterDuff.Mode.SRC_OVER
                    "xor" -> PorterDuff.Mode.XOR
                    "lighten" -> PorterDuff.Mode.LIGHTEN
                    "lighter" -> PorterDuff.Mode.ADD
                    "multiply" -> PorterDuff.Mode.MULTIPLY
                    "destination-in" -> PorterDuff.Mode.DST_IN
                    "destination-atop" -> PorterDuff.Mode.DST_ATOP
                    "destination-over" -> PorterDuff.Mode.DST_OVER
                    "copy" -> PorterDuff.Mode.SRC
                    else -> PorterDuff.Mode.SRC_OVER
                }
            )
        }.onDraw { canvas, paint, mode ->
            paint.xfermode = mode
        }.createStep(outer.context)
    }
