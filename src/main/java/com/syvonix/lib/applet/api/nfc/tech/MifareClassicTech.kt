/*
 * Wraps a tag's platform MifareClassic object with the timeout, transceive and max-length
 * operations. All other NfcTech operations keep the base class's INVALID_TECH failure.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.MifareClassic

/** The MIFARE Classic tech of a tag, over [MifareClassic]. */
class MifareClassicTech private constructor(tech: MifareClassic) : NfcTech<MifareClassic>(tech, "MIFARE Classic") {

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) = answer(callback) { tech.timeout = timeout }

    override fun transceive(data: ByteArray, callback: Callback<ByteArray>) = answer(callback) { tech.transceive(data) }

    override fun getMaxTransceiveLength(callback: Callback<Int>) = answer(callback) { tech.maxTransceiveLength }

    companion object {
        /**
         * Null when the tag is not MIFARE Classic, so callers get no wrapper.
         */
        fun create(tag: Tag): MifareClassicTech? = MifareClassic.get(tag)?.let { MifareClassicTech(it) }
    }
}
