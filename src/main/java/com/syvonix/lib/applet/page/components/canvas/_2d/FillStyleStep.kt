/*
 * Builds the fillStyle step from the style arguments, through the builder of CreateExtraAction.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.style.Style
import org.json.JSONArray

/**
 * invoke is delegated to the lambda, which uses outer only to reach its Canvas2DContext.
 */
internal class FillStyleStep(val outer: PaintFactoryMapProvider) :
    Function2<String, JSONArray, DrawStep> by { method, data ->
        Canvas2DContext.CreateExtraAction.builder {
            // The style is built once from the arguments when the step is created, applied as the
            // fill on each draw, and released through onRecycle.
            Style.create(outer.context, data)
        }.onDraw { _, paint, style ->
            style.setFillStyle(outer.context.context, paint)
        }.onRecycle {
            // Runs once, when the step is recycled.
            it.recycle()
        }.createStep(outer.context)
    }
