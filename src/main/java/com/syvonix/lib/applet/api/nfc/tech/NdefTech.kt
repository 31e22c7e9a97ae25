/*
 * Wraps a tag's platform Ndef object. Writing a message is its only operation beyond connect and
 * close.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef

/** The NDEF tech of a tag, over [Ndef]. */
class NdefTech private constructor(tech: Ndef) : NfcTech<Ndef>(tech, "NDEF") {

    /**
     * The records are written together as one message; a FormatException becomes
     * PARSE_NDEF_MSG_FAILED through answer.
     */
    override fun writeNdef(records: Array<NdefRecord>, callback: Callback<Unit>) = answer(callback) { tech.writeNdefMessage(NdefMessage(records)) }

    companion object {
        fun create(tag: Tag): NdefTech? = Ndef.get(tag)?.let { NdefTech(it) }
    }
}
