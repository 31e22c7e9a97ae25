/*
 * Builds fillPath groups and holds pathGroup, which ClipAction also uses: both run nested path
 * commands and then act on the finished path.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStepGroup
import org.json.JSONArray
import com.syvonix.lib.applet.canvas.path.ArcPath

/**
 * fillPath: the path commands of the group, then the path filled.
 */
internal class FillPathAction(
    private val provider: Canvas2DContextPathFactoryMap
) : (String, JSONArray) -> DrawStepGroup {

    /**
     * Fills with the fill form of the shared paint that toFillPaint returns.
     */
    override fun invoke(method: String, data: JSONArray): DrawStepGroup =
        pathGroup(provider, method, data) { canvas, paint, path -> canvas.drawPath(path, paint.toFillPaint()) }
}

/**
 * The steps of a path group as PathGroupFactory builds them, ending in [end] in place of the
 * stroke.
 */
internal fun pathGroup(
    provider: Canvas2DContextPathFactoryMap,
    method: String,
    data: JSONArray,
    end: (Canvas, MyPaint, ArcPath) -> Unit
): DrawStepGroup {
    val context = provider.context
    // The nested commands are parsed with the same tables as top-level ones.
    val actions = ArrayList<DrawStep>(context.parse(data))
    // Empty data gives an empty group, which draws nothing and does not clear lastState.
    if (actions.isNotEmpty()) {
        // Without a leading beginPath, a reset step is put first, so the group never draws what
        // earlier steps left in the shared path.
        if (actions[0].name != "beginPath") {
            actions.add(0, context.thePath { _, _, path -> path.reset() })
        }
        actions.add(context.thePath { canvas, paint, path ->
            context.onDrawStates.lastState?.let { path.transform(it.matrix) }
            end(canvas, paint, path)
            context.onDrawStates.lastState = null
        })
    }
    // The group takes the method as its name, so hasAction finds it by that name.
    return DrawStepGroup(actions).also { it.name = method }
}
