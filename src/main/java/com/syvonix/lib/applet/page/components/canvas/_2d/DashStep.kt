package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.DashPathEffect
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import kotlin.jvm.internal.Lambda
import org.json.JSONArray

internal class DashStep(
    private val paintFactory: PaintFactoryMapProvider
) : Lambda<DrawStep>(2), Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction
            .builder {
                val segments = data.getJSONArray(0)
                val segmentSize = segments.length()
                val newSegments = FloatArray(segmentSize)
                for (i in 0 until segmentSize) {
                    // optDouble yields NaN for a missing or non-numeric entry, so such an entry
                    // becomes NaN here.
                    newSegments[i] = segments.optDouble(i).toFloat()
                }
                val phase = data.optDouble(1).toFloat()
                // Example: [[4, 2], 1] gives intervals {4f, 2f} and phase 1f. Android's
                // DashPathEffect rejects an interval array with fewer than two entries.
                DashPathEffect(newSegments, phase)
            }
            .onDraw { canvas, paint, target ->
                paint.pathEffect = target
            }
            .createStep(paintFactory.context)
    }
}
