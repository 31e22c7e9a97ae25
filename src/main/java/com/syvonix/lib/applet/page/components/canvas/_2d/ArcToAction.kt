/*
 * Builds the step for arcTo, which rounds a corner of the shared path.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

/**
 * arcTo(x1, y1, x2, y2, radius): a line to the first tangent point and the arc of the corner at
 * (x1, y1).
 */
internal class ArcToAction(
    private val provider: Canvas2DContextPathFactoryMap
) : (String, JSONArray) -> DrawStep {

    /**
     * ArcToProvider reads the arguments once, when the step is made; each replay adds the same
     * corner to whatever the shared path holds at that point.
     */
    override fun invoke(method: String, data: JSONArray): DrawStep =
        provider.context.thePath(transform = ArcToProvider(data), onDraw = { _, _, path, arc ->
            path.addCorner(arc.x1, arc.y1, arc.x2, arc.y2, arc.radius)
        })
}
