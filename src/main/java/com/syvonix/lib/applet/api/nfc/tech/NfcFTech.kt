/*
 * Wraps a tag's platform NfcF object with the timeout, transceive and max-length operations.
 * Operations it does not override fail with INVALID_TECH from the base class.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.NfcF

/** The NFC-F tech of a tag, over [NfcF]. */
class NfcFTech private constructor(tech: NfcF) : NfcTech<NfcF>(tech, "NFC-F") {

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) = answer(callback) { tech.timeout = timeout }

    override fun transceive(data: ByteArray, callback: Callback<ByteArray>) = answer(callback) { tech.transceive(data) }

    override fun getMaxTransceiveLength(callback: Callback<Int>) = answer(callback) { tech.maxTransceiveLength }

    companion object {
        /**
         * Null when the tag has no NFC-F tech.
         */
        fun create(tag: Tag): NfcFTech? = NfcF.get(tag)?.let { NfcFTech(it) }
    }
}
