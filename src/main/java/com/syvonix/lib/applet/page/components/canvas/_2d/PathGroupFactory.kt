/*
 * Builds one named group of draw steps from a nested list of calls. The group always begins with a
 * path reset and ends by stroking the path. When a state call is present, a step that sets the
 * canvas matrix to the context scale goes first. An empty list yields an empty group.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Matrix
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStepGroup
import org.json.JSONArray

internal class PathGroupFactory(
    private val provider: Canvas2DContextPathFactoryMap
) : (String, JSONArray) -> DrawStepGroup {

    override fun invoke(method: String, data: JSONArray): DrawStepGroup {
        // Copied into an ArrayList so steps can be inserted at the front and appended at the end.
        val actions = ArrayList(provider.context.parse(data))
        if (actions.isNotEmpty()) {
            if (actions[0].name != "beginPath") {
                // 新定义路径时，必须先调用 beginPath()
                actions.add(0, provider.context.thePath { _, _, path -> path.reset() })
            }
            // Inserted at index 0 after the reset, so this matrix step runs before the reset.
            if (provider.context.hasAction(actions, "state")) {
                actions.add(0, Canvas2DContext.CreateExtraAction
                    .builder { Matrix() }
                    .onDraw { canvas, _, t ->
                        // 基于 context.scale
                        canvas.getMatrix(t)
                        t.reset()
                        // With xScale and yScale both 2, each path unit covers 2 pixels.
                        t.postScale(provider.context.xScale, provider.context.yScale)
                        canvas.setMatrix(t)
                    }
                    .createStep(provider.context))
            }
            actions.add(provider.context.thePath { canvas, paint, path ->
                // 基于 context.scale
                val state = provider.context.onDrawStates.lastState
                if (state != null) {
                    val m = state.matrix
                    canvas.getMatrix(m)
                    m.reset()
                    // The state's transforms are scaled by the context: scaleX 1 with xScale 3
                    // gives 3, and translateX 10 becomes 30 pixels. The post calls apply scale,
                    // then skew, then translate to points.
                    m.postScale(state.scaleX * provider.context.xScale, state.scaleY * provider.context.yScale)
                    m.postSkew(state.skewX, state.skewY)
                    m.postTranslate(state.translateX * provider.context.xScale, state.translateY * provider.context.yScale)
                    canvas.setMatrix(m)
                }
                canvas.drawPath(path, paint.toStrokePaint())
                // Cleared so a later group does not reuse this state's matrix.
                provider.context.onDrawStates.lastState = null
            })
        }
        // The group carries the calling method's name, the same field the beginPath check reads.
        return DrawStepGroup(actions).also { it.name = method }
    }

}
