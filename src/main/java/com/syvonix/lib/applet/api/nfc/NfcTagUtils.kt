/*
 * Turns a discovered platform tag and its NDEF messages into JSON for the applet. Tech class names
 * are mapped to short labels, and every byte field is sent as Base64 without line wraps, so each
 * value stays on one line.
 */
package com.syvonix.lib.applet.api.nfc

import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Reads a discovered tag: the names of its techs as the applet knows them, and its JSON. */
object NfcTagUtils {

    /**
     * Keyed by the platform's full class names, since those are the strings Tag.techList holds.
     */
    private val techNames = mapOf(
        NfcA::class.java.name to "NFC-A",
        NfcB::class.java.name to "NFC-B",
        NfcF::class.java.name to "NFC-F",
        NfcV::class.java.name to "NFC-V",
        IsoDep::class.java.name to "ISO-DEP",
        MifareClassic::class.java.name to "MIFARE Classic",
        MifareUltralight::class.java.name to "MIFARE Ultralight",
        Ndef::class.java.name to "NDEF"
    )

    /**
     * Techs missing from the map are dropped, so the list can be shorter than techList, or empty
     * when a tag has only unlisted techs.
     */
    fun techType(tag: Tag): List<String> = tag.techList.mapNotNull { techNames[it] }

    fun isNdef(tag: Tag): Boolean = tag.techList.contains(Ndef::class.java.name)

    fun tagToJson(tag: Tag): JSONObject =
        JSONObject().put("id", base64(tag.id)).put("techs", JSONArray(techType(tag)))

    /**
     * Records keep message order; each one holds its TNF as an int and its id, type and payload as
     * Base64.
     */
    fun toJson(message: NdefMessage): JSONObject = JSONObject().put("records", JSONArray().apply {
        message.records.forEach {
            put(JSONObject().put("tnf", it.tnf.toInt()).put("id", base64(it.id)).put("type", base64(it.type)).put("payload", base64(it.payload)))
        }
    })

    /**
     * A null array is encoded as an empty one, which gives an empty string instead of an
     * exception.
     */
    private fun base64(bytes: ByteArray?) = Base64.encodeToString(bytes ?: ByteArray(0), Base64.NO_WRAP)
}
