/*
 * Wraps a ZXing MultiFormatReader that is set up once, at construction, with the chosen
 * one-dimensional formats and/or QR_CODE and a UTF-8 character set. decode converts ARGB pixels
 * into a hybrid-binarized bitmap, tries to read it, and returns null on failure.
 */
package com.syvonix.lib.applet.scan

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

class BarcodeDecoder(barcode: Boolean = true, qrcode: Boolean = true) {

    /**
     * The hints are applied once here, so each decodeWithState call reuses the readers they
     * configured instead of rebuilding them per frame.
     */
    private val reader = MultiFormatReader().apply {
        val formats = ArrayList<BarcodeFormat>()
        if (barcode) {
            formats.addAll(listOf(
                BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E,
                BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8,
                BarcodeFormat.RSS_14,
                BarcodeFormat.RSS_EXPANDED,
                BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93,
                BarcodeFormat.CODE_128,
                BarcodeFormat.ITF,
                BarcodeFormat.CODABAR)
            )
        }
        if (qrcode) {
            formats.add(BarcodeFormat.QR_CODE)
        }
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to formats,
            DecodeHintType.CHARACTER_SET to Charsets.UTF_8.name())
        setHints(hints)
    }

    fun decode(width: Int, height: Int, argbPixels: IntArray): Result? {
        val binaryBitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, argbPixels)))
        val result = try {
            reader.decodeWithState(binaryBitmap)
        } catch (error: Throwable) {
            null
        }
        // Runs after both success and failure, so per-call reader state is cleared before the next
        // frame.
        reader.reset()
        return result
    }
}
