/*
 * Builds the clip group step, whose closing step clips the canvas instead of stroking.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStepGroup
import org.json.JSONArray

/**
 * clip: the path commands of the group, then the canvas clipped to the path.
 */
internal class ClipAction(
    private val provider: Canvas2DContextPathFactoryMap
) : (String, JSONArray) -> DrawStepGroup {

    /**
     * The clip stays in effect until an earlier canvas save is restored, at the latest by the
     * restoreToCount at the end of draw.
     */
    override fun invoke(method: String, data: JSONArray): DrawStepGroup =
        pathGroup(provider, method, data) { canvas, _, path -> canvas.clipPath(path) }
}
