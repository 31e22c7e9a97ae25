/*
 * Extends Path to remember where each moveTo, lineTo, quadTo and cubicTo ends. addCorner hands
 * that point to a CornerArc as vertex A, draws a line to the first tangent point, then an arc of
 * the given radius turning towards C. addRectAlternating adds rectangles whose winding flips
 * between clockwise and counter-clockwise, and close or reset start that cycle again at clockwise.
 */
package com.syvonix.lib.applet.canvas.path

import android.graphics.Path
import android.graphics.PointF

class ArcPath : Path() {

    companion object {
        private val DIRECTIONS = arrayOf(Path.Direction.CW, Path.Direction.CCW)
    }

    private var directionIndex = 0
    private val lastPoint: PointF = PointF()
    private val corner = CornerArc()

    // Draw the arc (B vertex)
    fun addCorner(
            bx: Float, by: Float,
            cx: Float, cy: Float,
            radius: Float) {
        // When every argument is zero no arc is computed; the path just draws a line to the
        // origin.
        if (bx == 0f && by == 0f && cx == 0f && cy == 0f && radius == 0f) {
            lineTo(0f, 0f)
        } else {
            corner.compute(lastPoint.x, lastPoint.y, bx, by, cx, cy, radius)
            lineTo(corner.getTangentA().x, corner.getTangentA().y)
            // With forceMoveTo set to false, the arc joins the line that ends at tangent A rather
            // than starting a new contour.
            arcTo(corner.getBounds(), corner.getStartAngle(), corner.getSweepAngle(), false)
            // The arc ends at tangent B, the vertex A of a following corner.
            lastPoint.set(corner.getTangentB())
        }
    }

    override fun close() {
        super.close()
        // Resets the winding so the next rectangle after a closed contour is clockwise again.
        directionIndex = 0
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        super.cubicTo(x1, y1, x2, y2, x3, y3)
        this.lastPoint[x3] = y3
    }

    override fun lineTo(x: Float, y: Float) {
        super.lineTo(x, y)
        lastPoint[x] = y
    }

    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x, y)
        lastPoint[x] = y
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        super.quadTo(x1, y1, x2, y2)
        lastPoint[x2] = y2
    }

    override fun reset() {
        super.reset()
        directionIndex = 0
    }

    // Clockwise then counter clockwise and alternate
    fun addRectAlternating(x: Float, y: Float, width: Float, height: Float) {
        // The first call winds clockwise, the second counter-clockwise, the third clockwise again.
        super.addRect(x, y, x + width, y + height, DIRECTIONS[directionIndex])
        directionIndex++
        directionIndex %= DIRECTIONS.size
    }
}
