/*
 * Wraps a tag's platform NfcB object and offers only transceive and the max transceive length.
 * setTimeout and every other operation fail with INVALID_TECH.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.NfcB

/** The NFC-B tech of a tag, over [NfcB]. */
class NfcBTech private constructor(tech: NfcB) : NfcTech<NfcB>(tech, "NFC-B") {

    override fun transceive(data: ByteArray, callback: Callback<ByteArray>) = answer(callback) { tech.transceive(data) }

    override fun getMaxTransceiveLength(callback: Callback<Int>) = answer(callback) { tech.maxTransceiveLength }

    companion object {
        fun create(tag: Tag): NfcBTech? = NfcB.get(tag)?.let { NfcBTech(it) }
    }
}
