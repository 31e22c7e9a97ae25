/*
 * Wraps a tag's platform MifareUltralight object with the timeout, transceive and max-length
 * operations. All other NfcTech operations keep the base class's INVALID_TECH failure.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.MifareUltralight

/** The MIFARE Ultralight tech of a tag, over [MifareUltralight]. */
class MifareUltralightTech private constructor(tech: MifareUltralight) : NfcTech<MifareUltralight>(tech, "MIFARE Ultralight") {

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) = answer(callback) { tech.timeout = timeout }

    override fun transceive(data: ByteArray, callback: Callback<ByteArray>) = answer(callback) { tech.transceive(data) }

    override fun getMaxTransceiveLength(callback: Callback<Int>) = answer(callback) { tech.maxTransceiveLength }

    companion object {
        /**
         * Null when the tag has no MIFARE Ultralight tech.
         */
        fun create(tag: Tag): MifareUltralightTech? = MifareUltralight.get(tag)?.let { MifareUltralightTech(it) }
    }
}
