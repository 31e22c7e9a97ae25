/*
 * Builds the table that maps path command names to draw-action factories for a Canvas2DContext.
 * Each entry goes through context.factory. The inline builders call context.thePath, and most give
 * it a transform that turns the JSON argument array into a To, Rect or State value, plus an onDraw
 * that applies the value to the shared path. Stroke, fill, clip, arc and curve commands use
 * separate action classes that receive this map. The "state" entry reads and writes
 * context.onDrawStates.lastState, so the order in which state steps draw matters.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

/**
 * Holds the context whose factory, thePath and onDrawStates every entry uses.
 */
internal class Canvas2DContextPathFactoryMap(
    val context: Canvas2DContext
) : () -> Map<String, OnDrawActionFactory> {
    override fun invoke(): Map<String, OnDrawActionFactory> {
        // A new map and new factory objects are built on every invoke, so callers should cache the
        // result if they need to reuse it.
        return mapOf(
            "strokePath" to context.factory(PathGroupFactory(this)),
            "fillPath" to context.factory(FillPathAction(this)),
            "clip" to context.factory(ClipAction(this)),
            "state" to context.factory(
                onBuild = { it, data ->
                    context.thePath(
                        transform = {
                            val params = data.getJSONObject(0)
                            val a = params.optDouble("a").toFloat()
                            val b = params.optDouble("b").toFloat()
                            val c = params.optDouble("c").toFloat()
                            val d = params.optDouble("d").toFloat()
                            val e = params.optDouble("e").toFloat()
                            val f = params.optDouble("f").toFloat()
                            Canvas2DContext.State(a, d, c, b, e, f)
                        },
                        onDraw = { canvas, paint, path, state ->
                            // Apply the previous state's matrix before remembering the new state
                            context.onDrawStates.lastState?.let { lastState ->
                                path.transform(lastState.matrix)
                            }
                            context.onDrawStates.lastState = state
                        }
                    ).apply {
                        // Only this inline entry names its built step, taking the name from
                        // onBuild's first argument.
                        name = it
                    }
                }
            ),
            "beginPath" to context.factory(
                onBuild = { it, data ->
                    context.thePath { canvas, paint, path ->
                        path.reset()
                    }
                }
            ),
            "closePath" to context.factory(
                onBuild = { it, data ->
                    context.thePath { canvas, paint, path ->
                        path.close()
                    }
                }
            ),
            "moveTo" to context.factory(
                onBuild = { it, data ->
                    context.thePath(
                        transform = {
                            val x = data.optDouble(0, 0.0).toFloat()
                            val y = data.optDouble(1, 0.0).toFloat()
                            Canvas2DContext.To(x, y)
                        },
                        onDraw = { canvas, paint, path, to ->
                            path.moveTo(to.x, to.y)
                        }
                    )
                }
            ),
            "lineTo" to context.factory(
                onBuild = { it, data ->
                    context.thePath(
                        transform = {
                            val x = data.optDouble(0, 0.0).toFloat()
                            val y = data.optDouble(1, 0.0).toFloat()
                            Canvas2DContext.To(x, y)
                        },
                        onDraw = { canvas, paint, path, to ->
                            path.lineTo(to.x, to.y)
                        }
                    )
                }
            ),
            "rect" to context.factory(
                onBuild = { it, data ->
                    context.thePath(
                        transform = {
                            val x = data.optDouble(0).toFloat()
                            val y = data.optDouble(1).toFloat()
                            val width = data.optDouble(2).toFloat()
                            val height = data.optDouble(3).toFloat()
                            Canvas2DContext.Rect(x, y, width, height)
                        },
                        onDraw = { canvas, paint, path, rect ->
                            path.addRectAlternating(rect.x, rect.y, rect.width, rect.height)
                        }
                    )
                }
            ),
            "arc" to context.factory(ArcPathFactory(this)),
            "arcTo" to context.factory(ArcToAction(this)),
            "bezierCurveTo" to context.factory(BezierCurveToAction(this)),
            "quadraticCurveTo" to context.factory(QuadraticCurveToAction(this))
        )
    }

}
