package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Paint
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

/**
 * Maps each paint-setting method name to a factory for its draw step; a new map is built on every
 * invoke, and factories get this provider to reach the same context.
 */
internal class PaintFactoryMapProvider(
    private val context: Canvas2DContext
) : () -> Map<String, OnDrawActionFactory> {

    override fun invoke(): Map<String, OnDrawActionFactory> {
        return mapOf(
            "setStrokeStyle" to context.factory(StrokeStyleFactory(this)),
            "setFillStyle" to context.factory(FillStyleFactory(this)),
            "setLineWidth" to context.factory(LineWidthFactory(this)),
            "setFont" to context.factory(FontFactory(this)),
            "setFontSize" to context.factory(FontSizeFactory(this)),
            "setFontStyle" to context.factory(FontStyleFactory(this)),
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
                            // Only names in LINE_CAPS reach valueOf, which throws on an unknown
                            // constant; other values leave the cap unchanged. For example, "round"
                            // becomes Paint.Cap.ROUND.
                            paint.strokeCap = Paint.Cap.valueOf(value.toUpperCase())
                        }
                    }
                    .createStep(context)
            },
            "setLineDash" to context.factory(LineDashFactory(this)),
            "setLineJoin" to context.factory(LineJoinFactory(this)),
            "setMiterLimit" to context.factory(MiterLimitFactory(this)),
            "setShadow" to context.factory(ShadowFactory(this)),
            "setTextAlign" to context.factory(TextAlignFactory(this)),
            "setTextBaseline" to context.factory(TextBaselineFactory(this)),
            "setGlobalAlpha" to context.factory(GlobalAlphaFactory(this)),
            "setGlobalCompositeOperation" to context.factory(GlobalCompositeOperationFactory(this)),
            "setLineDashOffset" to context.factory(LineDashOffsetFactory(this))
        )
    }

}
