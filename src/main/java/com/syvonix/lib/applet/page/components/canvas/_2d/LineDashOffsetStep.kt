/*
 * Answers the call with a step wrapping Canvas2DContext.UnsupportedAction, which carries the
 * method name and raw arguments unchanged, created through the provider's context.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class LineDashOffsetStep(val outer: PaintFactoryMapProvider) :
    Function2<String, JSONArray, DrawStep> by { method, data ->
        outer.context.newStep(
            Canvas2DContext.UnsupportedAction(
                method,
                data
            )
        )
    }
