/*
 * Builds, on each invoke, a fresh map from 2D canvas method names to the factories that turn their
 * JSON arguments into draw steps. Some entries delegate to step factory classes that receive this
 * map builder, while save, restore, rotate, scale and translate are defined inline. Save and
 * restore share context.savedPaints and context.onDrawStates.saveCountStack, pushing and popping
 * one entry on each per call so the two stacks stay paired.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

internal class CanvasFactoryMap(val context: Canvas2DContext) : Function0<Map<String, OnDrawActionFactory>> {

  override fun invoke(): Map<String, OnDrawActionFactory> {
    return mapOf(
        //Methods
        "setSize" to context.factory(SizeChangeStepFactory(this)),
        "clearRect" to context.factory(RectClipStepFactory(this)),
        //Text
        "fillText" to context.factory(TextFillStepFactory(this)),
        "strokeText" to context.factory(TextStrokeStepFactory(this)),
        //Types
        // 保存当前画笔状态和canvas的save计数，供restore使用
        "save" to context.factory { method, data ->
          Canvas2DContext.CreateExtraAction.builder(NewPaint)
              .onDraw { canvas, paint, stateRecord ->
                stateRecord.set(paint)
                // The paint record and the canvas save count are pushed together, one of each per
                // save, so restore can pop both as a matching pair.
                context.savedPaints.push(stateRecord)
                context.onDrawStates.saveCountStack.push(canvas.save())
              }.createStep(context)
        },
        //从canvas的栈中取得最新的状态
        "restore" to context.factory { method, data ->
          context.onDrawOnly { canvas, paint ->
            if (context.savedPaints.isEmpty()) {
              // A restore with no saved paint is skipped, leaving paint and canvas untouched.
              return@onDrawOnly
            }
            paint.set(context.savedPaints.pop())
            // The save count from the matching save rewinds the canvas, dropping any clip or
            // matrix change applied since that save.
            val saveCount = context.onDrawStates.saveCountStack.pop()
            canvas.restoreToCount(saveCount)
          }
        },
        "rotate" to context.factory { method, data ->
          context.newStep(object : Canvas2DContext.CreateExtraAction<Float>() {
            override fun onCreateExtra(): Float {
              // The argument is taken as radians and converted once, when the step is created, to
              // the degrees Canvas.rotate expects, e.g. 1.5708 gives about 90.
              val rotateAngle = Math.toDegrees(NumberUtils.orDefault(data.optDouble(0), 0)).toFloat()
              return rotateAngle
            }

            override fun onDraw(canvas: Canvas, paint: MyPaint, extra: Float) {
              canvas.rotate(extra)
            }
          })
        },
        "scale" to context.factory { method, data ->
          Canvas2DContext.CreateExtraAction.builder {
            // Only the two scale factors come from the arguments; a missing one reads as NaN
            // through optDouble.
            Canvas2DContext.Transform(
                data.optDouble(0).toFloat(), data.optDouble(1).toFloat(),
                0f, 0f, 0f, 0f, Matrix()
            )
          }.onDraw { canvas, paint, extra ->
            val matrix = extra.matrix
            // The scale is pre-multiplied onto the current canvas matrix and written back. Skew
            // and translate are built as zero here, so only the scaling changes anything.
            canvas.getMatrix(matrix)
            matrix.preScale(extra.scaleX, extra.scaleY)
            matrix.postSkew(extra.skewX, extra.skewY)
            matrix.postTranslate(
                extra.translateX * context.xScale,
                extra.translateY * context.yScale
            )
            canvas.setMatrix(extra.matrix)
          }.createStep(context)
        },
        "translate" to context.factory { method, data ->
          context.newStep(object : Canvas2DContext.CreateExtraAction<PointF>() {
            override fun onCreateExtra(): PointF {
                // Offsets are passed unscaled, unlike the translate terms in the scale step, which
                // are multiplied by context.xScale and yScale.
                return PointF(data.optDouble(0).toFloat(), data.optDouble(1).toFloat())
            }

            override fun onDraw(canvas: Canvas, paint: MyPaint, extra: PointF) {
              canvas.translate(extra.x, extra.y)
            }
          })
        },
        "setTransform" to context.factory(ScaledTransformStepFactory(this)),
        "transform" to context.factory(TransformStepFactory(this)),
        "drawImage" to context.factory(ImageStepFactory(this)),
        "preloadImage" to context.factory(PreloadImageBlock(this))
    )
  }
}
