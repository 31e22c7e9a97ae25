package com.syvonix.lib.applet.api.nfc.d

import android.nfc.Tag
import android.nfc.tech.MifareUltralight

/** The MIFARE Ultralight tech of a tag, over [MifareUltralight]. */
class MifareUltralightTech private constructor(tech: MifareUltralight) : NfcTech<MifareUltralight>(tech, "MIFARE Ultralight") {

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) = run(callback) { tech.timeout = timeout }

    override fun transceive(data: ByteArray, callback: Callback<ByteArray>) = run(callback) { tech.transceive(data) }

    override fun getMaxTransceiveLength(callback: Callback<Int>) = run(callback) { tech.maxTransceiveLength }

    companion object {
        fun create(tag: Tag): MifareUltralightTech? = MifareUltralight.get(tag)?.let { MifareUltralightTech(it) }
    }
}
