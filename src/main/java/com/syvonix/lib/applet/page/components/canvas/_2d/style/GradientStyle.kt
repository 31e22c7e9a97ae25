/*
 * Builds a linear or radial Android shader from a position array and a list of color stops, and
 * applies it to a paint for fill or stroke. The shader is created lazily on the first setFillStyle
 * or setStrokeStyle call and cached in gradient, so later calls reuse it and the JSON is read only
 * once. An unknown type therefore fails on first use rather than at construction.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.style

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import com.syvonix.lib.applet.modules.ext.ExtArgParser
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import org.json.JSONArray

class GradientStyle(
    canvasContext: Canvas2DContext,
    type: String,
    private val positionJA: JSONArray,
    private val stopJA: JSONArray
) : Style(canvasContext, type) {
    /**
     * Only createGradientIfNot sets this, and reading it before then would throw, which is why
     * both setters call createGradientIfNot first.
     */
    private lateinit var gradient: Shader

    private fun createGradientIfNot(context: Context) {
        if (this::gradient.isInitialized) {
            return
        }

        when (type) {
            "linear" -> {
                // Each stop is [offset, [r, g, b, a]]. Offsets and colors go into parallel arrays
                // of equal length, as the gradient constructors require, so stop i's color is
                // drawn at offset i.
                val length = stopJA.length()
                val positions = FloatArray(length)
                val colors = IntArray(length)
                for (i in 0 until length) {
                    val stop = stopJA.getJSONArray(i)
                    positions[i] = stop.getDouble(0).toFloat()
                    val rgba = stop.getJSONArray(1)
                    colors[i] = Color.argb(
                        ExtArgParser.getInt(rgba, 3),
                        ExtArgParser.getInt(rgba, 0),
                        ExtArgParser.getInt(rgba, 1),
                        ExtArgParser.getInt(rgba, 2)
                    )
                }
                // positionJA holds x0, y0, x1, y1 of the gradient line. CLAMP extends the end
                // colors beyond it: with stops at 0 and 1 from (0,0) to (100,0), the last color
                // continues past x = 100.
                gradient = LinearGradient(
                    positionJA.getDouble(0).toFloat(),
                    positionJA.getDouble(1).toFloat(),
                    positionJA.getDouble(2).toFloat(),
                    positionJA.getDouble(3).toFloat(),
                    colors,
                    positions,
                    Shader.TileMode.CLAMP
                )
            }
            "radial" -> {
                val length = stopJA.length()
                val positions = FloatArray(length)
                val colors = IntArray(length)
                for (i in 0 until length) {
                    val stop = stopJA.getJSONArray(i)
                    positions[i] = stop.getDouble(0).toFloat()
                    val rgba = stop.getJSONArray(1)
                    colors[i] = Color.argb(
                        ExtArgParser.getInt(rgba, 3),
                        ExtArgParser.getInt(rgba, 0),
                        ExtArgParser.getInt(rgba, 1),
                        ExtArgParser.getInt(rgba, 2)
                    )
                }
                positionJA.length()
                // Here positionJA holds centre x, centre y and radius, so offset 0 is the centre
                // and offset 1 is the circle at that radius.
                gradient = RadialGradient(
                    positionJA.getDouble(0).toFloat(),
                    positionJA.getDouble(1).toFloat(),
                    positionJA.getDouble(2).toFloat(),
                    colors,
                    positions,
                    Shader.TileMode.CLAMP
                )
            }
            else -> throw IllegalArgumentException(
                "Create GradientStyle($type, $positionJA, $stopJA) error, unknown type($type)."
            )
        }
    }

    override fun setFillStyle(context: Context, paint: MyPaint) {
        createGradientIfNot(context)
        paint.setFillStyle(gradient)
    }

    override fun setStrokeStyle(context: Context, paint: MyPaint) {
        createGradientIfNot(context)
        paint.setStrokeStyle(gradient)
    }

    override fun recycle() {
    }
}
