/*
 * Maps a strokeStyle call to a step made with the context's extra-action builder. Because the
 * Style is created from the whole argument array, every argument form of the call goes through
 * Style.create.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.style.Style
import org.json.JSONArray

/**
 * Each call builds a Style from the call's arguments and applies it as the stroke style; recycling
 * the step also recycles that Style.
 */
internal class StrokeStyleStep(
    private val paintFactory: PaintFactoryMapProvider
) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        // The builder's result becomes the value that onDraw and onRecycle receive. onDraw passes
        // the Style the context's own Android context together with the paint to set the stroke
        // on.
        return Canvas2DContext.CreateExtraAction
            .builder { Style.create(paintFactory.context, data) }
            .onDraw { _, paint, target ->
                target.setStrokeStyle(paintFactory.context.context, paint)
            }
            .onRecycle { it.recycle() }
            .createStep(paintFactory.context)
    }
}
