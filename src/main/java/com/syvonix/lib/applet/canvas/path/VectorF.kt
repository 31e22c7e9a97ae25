/*
 * Holds a mutable 2D float vector and a unit copy that normalize recomputes whenever set changes
 * the components. getNormalized builds a separate VectorF from that unit copy only when asked, and
 * a later change drops it. Angles come from acos of the dot product over both lengths. cross fills
 * only the z component, whose sign shows which way the turn goes.
 */
package com.syvonix.lib.applet.canvas.path

import android.graphics.PointF
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

class VectorF(x: Float, y: Float) {
    var x: Float = x
        private set
    var y: Float = y
        private set
    private val normalized = PointF()
    /**
     * Cleared by every normalize, so it never outlives the components it was built from.
     */
    private var normalizedCache: VectorF? = null

    constructor() : this(0f, 0f)

    init {
        normalize()
    }

    private fun normalize() {
        // A zero vector gets a zero unit copy instead of dividing by a length of 0.
        if (isZero()) {
            normalized.set(0f, 0f)
        } else {
            normalized.set(x / length(), y / length())
        }
        normalizedCache = null
    }

    // normalized vector
    fun getNormalized(): VectorF {
        if(normalizedCache == null) {
            normalizedCache = VectorF(normalized.x , normalized.y)
        }
        return normalizedCache!!
    }

    fun setFromPoints(from: PointF, to: PointF) {
        set(to.x - from.x, to.y - from.y)
    }

    fun cross(vector: VectorF): FloatArray {
        val vectorCross = FloatArray(3)
        // z = 0
        vectorCross[0] = 0f
        vectorCross[1] = 0f
        // For (1,0) and (0,1) this gives 1; with the order swapped it gives -1.
        vectorCross[2] = x * vector.y - vector.x * y
        // cross[0] is not used.
        return vectorCross
    }

    // bisector direction (sum of both normalized vectors)
    fun addTo(vector: VectorF, angleMidTo: VectorF) {
        // The sum uses unit copies, so lengths don't skew the direction: (2,0) and (0,3) give
        // (1,1).
        angleMidTo.set(normalized.x + vector.normalized.x, normalized.y + vector.normalized.y)
    }

    fun set(x: Float, y: Float) {
        // Unchanged components skip normalize, which keeps the cached unit vector.
        if (this.x == x && this.y == y) return
        this.x = x
        this.y = y
        normalize()
    }

    fun angleTo(vector: VectorF): Float {
        return Math.toDegrees(angleRadiansTo(vector).toDouble()).toFloat()
    }

    fun dot(vector: VectorF): Float {
        return x * vector.x + y * vector.y
    }

    fun angleRadiansTo(vector: VectorF): Float {
        // (1,0) and (0,1) have dot 0, giving π/2; a zero-length vector gives NaN.
        return acos(dot(vector) / (length() * vector.length()))
    }

    fun isZero(): Boolean {
        return x == 0f && y == 0f
    }

    fun length(): Float {
        // For (3,4) this gives 5.
        return sqrt(x.toDouble().pow(2.0).toFloat() + y.toDouble().pow(2.0).toFloat())
    }

    override fun toString(): String {
        return "VectorF2D(x=$x, y=$y)"
    }
}
