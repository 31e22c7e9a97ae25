/*
 * Declares a camera scanner keyed by a view identifier of type ID, with lifecycle calls, torch,
 * focus and zoom queries, setters for prompt, output file and callbacks, and async decoding of a
 * file or bitmap. CameraStatus holds the string settings that choose preview sizes, and it maps
 * zoom and exposure levels to values in steps of 0.1. The nested interfaces carry frames, ZXing
 * results, errors and status changes back to callers.
 */
package com.syvonix.lib.applet.scan

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import com.syvonix.lib.applet.camera.CameraSource
import com.syvonix.lib.applet.utils.PhysicalSize
import com.google.zxing.Result
import java.io.File
import kotlin.math.max
import kotlin.math.min

interface CodeScanner<ID> {

    fun start()

    fun stop()

    fun isReady(): Boolean

    fun isStarted(): Boolean

    fun pause()

    fun resume()

    fun isPaused(): Boolean

    fun isTorchOn(): Boolean

    fun isAutoFocus(): Boolean

    fun toZoomRatio(ratio: Float): Float

    fun getViewId(): ID

    fun getSource(): CameraSource.Ids<ID>

    fun getStatus(): CameraStatus

    fun setPrompt(prompt: String)

    fun setPath(path: String)

    fun setFile(file: File)

    fun setDecoder(decoder: PreviewCallback)

    fun setPreviewCallback(callback: PreviewCallback)

    fun setResultListener(listener: ScanResultListener)

    fun decodeFileAsync(callback: ResultCallback<File>)

    fun decodeBitmapAsync(callback: ResultCallback<Bitmap>)

    /**
     * Equality, hash and text use only the four string settings, so two statuses that differ only
     * in zoomLevel or exposureLevel compare equal.
     */
    class CameraStatus(
        val resolution: String = "medium",
        val mode: String = "normal",
        var flashMode: String = "auto",
        var frameSize: String = "medium"
    ) {

        companion object {

            /**
             * Frame sizes are keyed by frameSize, given as width by height. The landscape map
             * swaps each pair, so medium is 480x640 in portrait and 640x480 in landscape.
             */
            private val frameSizeMapPortrait by lazy {
                mapOf(
                        "small" to PhysicalSize(288, 384),
                        "medium" to PhysicalSize(480, 640),
                        "large" to PhysicalSize(720, 960)
                )
            }

            private val frameSizeMapLandscape by lazy {
                mapOf(
                        "small" to PhysicalSize(384, 288),
                        "medium" to PhysicalSize(640, 480),
                        "large" to PhysicalSize(960, 720)
                )
            }

            /**
             * Fixed preview heights for the named resolutions. Any other resolution falls back to
             * the capped screen height in getPreviewSize.
             */
            private val resolutionMapPortrait by lazy {
                mapOf(
                        "low" to 960,
                        "medium" to 1440
                )
            }

            private val resolutionMapLandscape by lazy {
                mapOf(
                        "low" to 720,
                        "medium" to 1080
                )
            }

            /**
             * Index 0 gives 0.1 and index 9 gives 1.0.
             */
            fun indexToZoom(index: Int): Float {
                return (index + 1) / 10f
            }
        }

        private var zoomLevel: Int = 1

        private var exposureLevel: Int = 1

        // An unknown frameSize falls back to the medium entry for the current orientation, and any
        // orientation other than landscape uses the portrait sizes.
        fun getPreviewSize(context: Context): PhysicalSize {
            val map = if (context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                frameSizeMapPortrait
            } else {
                frameSizeMapLandscape
            }
            return map[frameSize] ?: map["medium"]!!
        }

        // Picks a height from resolution and orientation, caps it at maxHeight, scales the width
        // by the view's aspect ratio, and rounds an odd width up to even. For example, portrait
        // medium on a 2340-pixel-high screen gives maxHeight 1920 and height 1440, and a 1080x1920
        // view gives 0.5625*1440 = 810.
        fun getPreviewSize(context: Context, viewSize: PhysicalSize): PhysicalSize {
            // The 1920 cap also limits the fixed heights below through previewHeight.
            val maxHeight = context.resources.displayMetrics.heightPixels.coerceAtMost(1920)
            val height = if (context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                when (resolution) {
                    "low", "medium" -> {
                        resolutionMapPortrait[resolution]!!
                    }
                    else -> {
                        maxHeight
                    }
                }
            } else {
                when (resolution) {
                    "low", "medium" -> {
                        resolutionMapLandscape[resolution]!!
                    }
                    else -> {
                        maxHeight
                    }
                }
            }
            val previewHeight = height.coerceAtMost(maxHeight)
            var width = ((viewSize.width / viewSize.height.toFloat()) * previewHeight).toInt()
            if (width % 2 == 1) {
                ++width
            }
            return PhysicalSize(width, previewHeight)
        }

        fun setZoomLevel(level: Int) {
            zoomLevel = level
        }

        fun toZoomIndex(zoom: Float): Int {
            // Inverts indexToZoom, then clamps the result to 0..zoomLevel. For example, zoom 0.55
            // gives 4.5, which truncates to 4, and with the default zoomLevel of 1 it returns 1.
            return min(max((zoom * 10 - 1).toInt(), 0), zoomLevel)
        }

        // Stores the level and returns its tenths value, so level 4 returns 0.5.
        fun setExposureLevel(level: Int): Float {
            exposureLevel = level
            return getExposure()
        }

        fun getZoom(): Float {
            return indexToZoom(zoomLevel)
        }

        fun getExposure(): Float {
            return indexToZoom(exposureLevel)
        }

        fun isScanCode() = mode == "scanCode"

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is CameraStatus) {
                return resolution == other.resolution
                        && mode == other.mode
                        && flashMode == other.flashMode
                        && frameSize == other.frameSize
            }
            return false
        }

        override fun hashCode(): Int {
            var result = resolution.hashCode()
            result = 31 * result + mode.hashCode()
            result = 31 * result + flashMode.hashCode()
            result = 31 * result + frameSize.hashCode()
            return result
        }

        override fun toString(): String {
            return "CameraStatus(resolution=$resolution, mode=$mode, flashMode=$flashMode, frameSize=$frameSize)"
        }
    }

    interface ScanResultListener {

        fun onResult(result: Result)
    }

    interface PreviewCallback {

        fun onPreviewFrame(scanner: CodeScanner<*>, data: ByteArray, width: Int, height: Int)
    }

    interface ResultCallback<T> {

        fun onSuccess(result: T)

        fun onError(error: Throwable)
    }

    interface StatusListener {

        fun onStatusChanged(status: CameraStatus)
    }

    object ScanUtils {

        /**
         * True when the view id equals either the primary or the secondary id of the scanner's
         * camera source.
         */
        fun <ID> matchesSource(scanner: CodeScanner<ID>): Boolean {
            return scanner.getViewId() == scanner.getSource().primary
                || scanner.getViewId() == scanner.getSource().secondary
        }
    }

    object Singleton
}
