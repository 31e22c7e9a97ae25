/*
 * Wraps a tag's platform IsoDep object and overrides the timeout, transceive, max-length and
 * historical-bytes operations. Each one runs through answer, which turns exceptions into NfcError
 * failures.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.Tag
import android.nfc.tech.IsoDep

/** The ISO-DEP tech of a tag, over [IsoDep]. */
class IsoDepTech private constructor(tech: IsoDep) : NfcTech<IsoDep>(tech, "ISO-DEP") {

    override fun setTimeout(timeout: Int, callback: Callback<Unit>) = answer(callback) { tech.timeout = timeout }

    override fun transceive(data: ByteArray, callback: Callback<ByteArray>) = answer(callback) { tech.transceive(data) }

    override fun getMaxTransceiveLength(callback: Callback<Int>) = answer(callback) { tech.maxTransceiveLength }

    /**
     * When the platform has no historical bytes, the callback gets an empty array.
     */
    override fun getHistoricalBytes(callback: Callback<ByteArray>) = answer(callback) { tech.historicalBytes ?: ByteArray(0) }

    companion object {
        /**
         * Null when the tag has no ISO-DEP tech, so no wrapper exists for it.
         */
        fun create(tag: Tag): IsoDepTech? = IsoDep.get(tag)?.let { IsoDepTech(it) }
    }
}
