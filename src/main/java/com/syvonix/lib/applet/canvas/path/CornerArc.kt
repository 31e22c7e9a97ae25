package com.syvonix.lib.applet.canvas.path

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sin
import kotlin.math.tan

class CornerArc {
    private var startAngle = 0f
    private var sweepAngle = 0f
    private var pointA = PointF()
    private var pointB = PointF()
    private var pointC = PointF()
    private var vectorBA = VectorF()
    private var vectorBC = VectorF()
    private var center = PointF()
    private var bisector = VectorF()
    private var radiusA = VectorF()
    private var radiusB = VectorF()
    private val xAxis = VectorF(1f, 0f)
    private var bounds = RectF()
    private var tangentA = PointF()
    private var tangentB = PointF()

    fun getBounds(): RectF {
        return bounds
    }

    /**
     * A is the previous point, B the corner and C the next point. The returned bounds and points
     * are reused on every call.
     */
    fun compute(
            ax: Float, ay: Float,
            bx: Float, by: Float,
            cx: Float, cy: Float,
            radius: Float) {

        // ABC vertices
        pointA.set(ax, ay)
        pointB.set(bx, by)
        pointC.set(cx, cy)

        // Construct vectors (BA and BC)
        vectorBA.setFromPoints(pointB, pointA)
        vectorBC.setFromPoints(pointB, pointC)

        // Calculate half of the angle at B
        val halfAngleRadians = (vectorBA.angleRadiansTo(vectorBC) / 2).toDouble()

        // Calculate distance to B vertex
        val distanceToB = radius / sin(halfAngleRadians).toFloat()

        // Move along the bisector by (distance to B vertex)
        vectorBA.addTo(vectorBC, bisector)
        val cx = pointB.x + bisector.getNormalized().x * distanceToB
        val cy = pointB.y + bisector.getNormalized().y * distanceToB
        center.set(cx, cy)

        // Calculate bounds
        bounds.set(
                /* left */ cx - radius,
                /* top */ cy - radius,
                /* right */ cx + radius,
                /* bottom */ cy + radius
                )
        // Calculate distance from B to the tangent points
        val distanceAB = radius / tan(halfAngleRadians).toFloat()
        tangentA.set(
                pointB.x + vectorBA.getNormalized().x * distanceAB,
                pointB.y + vectorBA.getNormalized().y * distanceAB
                )

        tangentB.set(
                pointB.x + vectorBC.getNormalized().x * distanceAB,
                pointB.y + vectorBC.getNormalized().y * distanceAB
                )

        // Calculate sweep angle
        radiusA.setFromPoints(center, tangentA)
        radiusB.setFromPoints(center, tangentB)
        // Degrees, as Path.arcTo expects.
        val radiusAngle = radiusA.angleTo(radiusB)
        val radiusCross = radiusA.cross(radiusB)
        // sign from cross[2] ( absolute unit vectorX * unit vectorY = unit vectorZ )
        val sign = radiusCross[2] / abs(radiusCross[2])
        sweepAngle = sign * radiusAngle

        // Calculate start angle against the x axis
        startAngle = Math.toDegrees(atan2(radiusA.y.toDouble(), radiusA.x.toDouble())).toFloat()

    }

    fun getStartAngle(): Float {
        return startAngle
    }

    fun getSweepAngle(): Float {
        return sweepAngle
    }

    fun getTangentA(): PointF {
        return tangentA
    }

    fun getTangentB(): PointF {
        return tangentB
    }
}
