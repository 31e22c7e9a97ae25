/*
 * Wraps a tag's platform NfcV object and offers only transceive and the max transceive length.
 * setTimeout and every other operation fail with INVALID_TECH.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.NfcV

/** The NFC-V tech of a tag, over [NfcV]. */
class NfcVTech private constructor(tech: NfcV) : NfcTech<NfcV>(tech, "NFC-V") {

    override fun transceive(data: ByteArray, callback: Callback<ByteArray>) = answer(callback) { tech.transceive(data) }

    override fun getMaxTransceiveLength(callback: Callback<Int>) = answer(callback) { tech.maxTransceiveLength }

    companion object {
        fun create(tag: Tag): NfcVTech? = NfcV.get(tag)?.let { NfcVTech(it) }
    }
}
