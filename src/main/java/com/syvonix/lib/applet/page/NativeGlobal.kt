/*
 * Gives JavaScript in a web view a few native calls: a log call, canvas lookup by id, and
 * conversion of a JS typed array into the matching java.nio buffer. The typed array arrives as
 * doubles and each one is narrowed to the element type. Instances are created only through
 * getInstance, which keeps one per activity via ActivityScopedCache and the companion's map.
 */
package com.syvonix.lib.applet.page

import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.CanvasManager
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.utils.ActivityScopedCache
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.DoubleBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer
import java.util.HashMap

internal class NativeGlobal private constructor(val activity: FinAppHomeActivity) {

    @JavascriptInterface
    fun helloWorld() {
        FLog.d(TAG, "helloWorld")
    }

    @JavascriptInterface
    fun Canvas(canvasId: String): ICanvas {
        FLog.d(TAG, "Canvas create")
        return CanvasManager.obtain(activity).getCanvas(canvasId) as ICanvas
    }

    @JavascriptInterface
    fun createArrayBuffer(type: String, data: DoubleArray): Buffer {
        return when (type) {
            "BigInt64Array", "BigUint64Array" ->
                LongBuffer.wrap(LongArray(data.size) {
                    // Fractions truncate toward zero, values beyond the Long range saturate at its
                    // limits, and NaN becomes 0.
                    data[it].toLong()
                })
            "Float64Array" -> DoubleBuffer.wrap(data)
            "Int16Array",
            "Uint16Array" ->
                ShortBuffer.wrap(ShortArray(data.size) {
                    // The value goes through Int and keeps its low 16 bits, so 65535.0 becomes -1.
                    // Signed and unsigned arrays share this signed buffer.
                    data[it].toInt().toShort()
                })
            "Uint8ClampedArray" ->
                ByteBuffer.wrap(ByteArray(data.size) {
                    // Clamped to 0..255 before the low 8 bits are kept, so 300.0 becomes 255.
                    data[it].coerceIn(0.0, 255.0).toInt().toByte()
                })
            "Int8Array",
            "Uint8Array" ->
                ByteBuffer.wrap(ByteArray(data.size) {
                    // The Int's low 8 bits are kept, so 255.0 becomes -1 and 256.0 becomes 0.
                    data[it].toInt().toByte()
                })
            "Float32Array" ->
                FloatBuffer.wrap(FloatArray(data.size) {
                    // Doubles are rounded to the nearest float, so precision beyond float is lost.
                    data[it].toFloat()
                })
            "Uint32Array",
            "Int32Array" ->
                IntBuffer.wrap(IntArray(data.size) {
                    // Through Long, so 4294967295.0 keeps its bits as -1 rather than saturating.
                    // NaN becomes 0.
                    data[it].toLong().toInt()
                })
            else ->
                throw IllegalArgumentException("Unsupported argument type($type)")

        }
    }

    companion object {
        private const val TAG = "NativeGlobal"

        /**
         * This backing map is handed to ActivityScopedCache and shared across all activities.
         */
        private val nativeGlobalCache = HashMap<String, NativeGlobal>()

        fun getInstance(appHomeActivity: FinAppHomeActivity): NativeGlobal {
            // Returns the instance already held for this activity, or builds one with the lambda
            // and caches it.
            return ActivityScopedCache.getOrCreate(appHomeActivity, nativeGlobalCache) {
                NativeGlobal(it)
            }
        }
    }

}
