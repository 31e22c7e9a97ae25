/*
 * A function object that returns a new decoder for barcodes and QR codes on each call.
 */
package com.syvonix.lib.applet.scan

object DecoderFactory : () -> BarcodeDecoder {

    override fun invoke(): BarcodeDecoder {
        return BarcodeDecoder(barcode = true, qrcode = true)
    }
}
