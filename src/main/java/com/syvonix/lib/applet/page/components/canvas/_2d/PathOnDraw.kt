/*
 * Adapts a four-argument path callback to the three-argument draw signature, whose third argument
 * is a Pair holding the path and the value computed for the step.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.path.ArcPath

internal class PathOnDraw<T>(
    val onDraw: (Canvas, MyPaint, ArcPath, T) -> Unit
) : (Canvas, MyPaint, Pair<ArcPath, T>) -> Unit {
    /**
     * Unpacks the Pair so the callback receives the path and its value as separate arguments.
     */
    override fun invoke(canvas: Canvas, paint: MyPaint, pair: Pair<ArcPath, T>) {
        onDraw.invoke(canvas, paint, pair.first, pair.second)
    }
}
