package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.DashPathEffect
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class DashStep(
    private val paintFactory: PaintFactoryMapProvider
) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction
            .builder {
                val segments = data.getJSONArray(0)
                val segmentSize = segments.length()
                // An odd-length list is repeated to make it even, so [5] dashes as [5, 5].
                val newSegments = FloatArray(segmentSize * (1 + segmentSize % 2))
                for (i in newSegments.indices) {
                    // optDouble yields NaN for a missing or non-numeric entry, so such an entry
                    // becomes NaN here.
                    newSegments[i] = segments.optDouble(i % segmentSize).toFloat()
                }
                val phase = data.optDouble(1).toFloat()
                // Example: [[4, 2], 1] gives intervals {4f, 2f} and phase 1f. An empty list
                // gives no effect, a solid line.
                if (segmentSize == 0) null else DashPathEffect(newSegments, phase)
            }
            .onDraw { canvas, paint, target ->
                paint.pathEffect = target
            }
            .createStep(paintFactory.context)
    }
}
