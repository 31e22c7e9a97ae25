/*
 * Maps each canvas style-setter name to a factory that turns the call's JSON arguments into a draw
 * step changing the paint. Most setters use a step class built with this provider. Font family,
 * font weight and line cap are built inline with CreateExtraAction: the builder lambda reads the
 * value from the data when the step is created, and onDraw applies it to the paint when drawing.
 * Every call to invoke builds a new map with new step instances.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Paint
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

internal class PaintFactoryMapProvider(
    val context: Canvas2DContext
) : () -> Map<String, OnDrawActionFactory> {

    override fun invoke(): Map<String, OnDrawActionFactory> {
        return mapOf(
            "setStrokeStyle" to context.factory(StrokeStyleStep(this)),
            "setFillStyle" to context.factory(FillStyleStep(this)),
            "setLineWidth" to context.factory(LineWidthStep(this)),
            "setFont" to context.factory(FontStep(this)),
            "setFontSize" to context.factory(FontSizeStep(this)),
            "setFontStyle" to context.factory(FontStyleStep(this)),
            "setFontFamily" to context.factory { _, data ->
                Canvas2DContext.CreateExtraAction
                    .builder { data.optString(0) }
                    .onDraw { canvas, paint, value -> paint.setFontFamily(value) }
                    .createStep(context)
            },
            "setFontWeight" to context.factory { _, data ->
                Canvas2DContext.CreateExtraAction
                    .builder { data.optString(0) }
                    .onDraw { canvas, paint, value -> paint.setFontWeight(value) }
                    .createStep(context)
            },
            "setLineCap" to context.factory { _, data ->
                Canvas2DContext.CreateExtraAction
                    .builder { data.optString(0) }
                    .onDraw { canvas, paint, value ->
                        if (value in Canvas2DContext.LINE_CAPS) {
                            // Only names found in LINE_CAPS reach Paint.Cap.valueOf, which throws
                            // on unknown names. For example, "round" becomes ROUND, and an
                            // unlisted value leaves the cap as it was.
                            paint.strokeCap = Paint.Cap.valueOf(value.uppercase())
                        }
                    }
                    .createStep(context)
            },
            "setLineDash" to context.factory(DashStep(this)),
            "setLineJoin" to context.factory(LineJoinStep(this)),
            "setMiterLimit" to context.factory(MiterLimitStep(this)),
            "setShadow" to context.factory(ShadowStep(this)),
            "setTextAlign" to context.factory(TextAlignStep(this)),
            "setTextBaseline" to context.factory(TextBaselineStep(this)),
            "setGlobalAlpha" to context.factory(GlobalAlphaStep(this)),
            "setGlobalCompositeOperation" to context.factory(CompositeOperationStep(this)),
            "setLineDashOffset" to context.factory(LineDashOffsetStep(this))
        )
    }

}
