/*
 * Wraps a tag's platform NfcA object with the timeout, transceive, max-length, ATQA and SAK
 * operations. Each result reaches the callback through answer.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.NfcA

/** The NFC-A tech of a tag, over [NfcA]. */
class NfcATech private constructor(tech: NfcA) : NfcTech<NfcA>(tech, "NFC-A") {

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) = answer(callback) { tech.timeout = timeout }

    override fun transceive(data: ByteArray, callback: Callback<ByteArray>) = answer(callback) { tech.transceive(data) }

    override fun getMaxTransceiveLength(callback: Callback<Int>) = answer(callback) { tech.maxTransceiveLength }

    override fun getAtqa(callback: Callback<ByteArray>) = answer(callback) { tech.atqa }

    /**
     * SAK reaches the callback as a Short, the type the platform returns.
     */
    override fun getSak(callback: Callback<Short>) = answer(callback) { tech.sak }

    companion object {
        /**
         * Null when the tag has no NFC-A tech.
         */
        fun create(tag: Tag): NfcATech? = NfcA.get(tag)?.let { NfcATech(it) }
    }
}
