package com.syvonix.lib.applet.api.nfc.d

import android.nfc.Tag
import android.nfc.tech.NfcA

/** The NFC-A tech of a tag, over [NfcA]. */
class NfcATech private constructor(tech: NfcA) : NfcTech<NfcA>(tech, "NFC-A") {

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) = run(callback) { tech.timeout = timeout }

    override fun transceive(data: ByteArray, callback: Callback<ByteArray>) = run(callback) { tech.transceive(data) }

    override fun getMaxTransceiveLength(callback: Callback<Int>) = run(callback) { tech.maxTransceiveLength }

    override fun getAtqa(callback: Callback<ByteArray>) = run(callback) { tech.atqa }

    override fun getSak(callback: Callback<Short>) = run(callback) { tech.sak }

    companion object {
        fun create(tag: Tag): NfcATech? = NfcA.get(tag)?.let { NfcATech(it) }
    }
}
