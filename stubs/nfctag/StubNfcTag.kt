/*
 * Every call ignores the native handle it is given, so any handle reaches this one card, which is
 * always present.
 */
package nfctag

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.TagTechnology
import android.os.Bundle

/**
 * Stands in for an NFC card and the system NFC service that talks to it: the platform tech
 * classes reach it through the tag's INfcTag. It is an NFC-A, ISO-DEP and NDEF card (ATQA 0x0044,
 * SAK 0x20) that answers each command with the command followed by the status word 90 00,
 * refuses commands longer than [MAX_TRANSCEIVE_LENGTH], and keeps the NDEF message written to it.
 */
class StubNfcTag(var message: NdefMessage? = null) : INfcTag.Stub() {

    val tag: Tag = Tag(
        byteArrayOf(4, 1, 2, 3), intArrayOf(TagTechnology.NFC_A, TagTechnology.ISO_DEP, TagTechnology.NDEF),
        arrayOf(
            Bundle().apply { putShort("sak", 0x20); putByteArray("atqa", byteArrayOf(0x44, 0)) },
            Bundle().apply { putByteArray("histbytes", byteArrayOf(0x80.toByte(), 0x31)) },
            Bundle().apply { putParcelable("ndefmsg", message); putInt("ndefmaxlength", 512); putInt("ndefcardstate", 2); putInt("ndeftype", 4) }
        ),
        HANDLE, 1L, this
    )

    val timeouts = HashMap<Int, Int>()

    override fun connect(nativeHandle: Int, technology: Int) = 0

    override fun reconnect(nativeHandle: Int) = 0

    override fun getTechList(nativeHandle: Int) = intArrayOf(TagTechnology.NFC_A, TagTechnology.ISO_DEP, TagTechnology.NDEF)

    override fun isNdef(nativeHandle: Int) = true

    override fun isPresent(nativeHandle: Int) = true

    override fun transceive(nativeHandle: Int, data: ByteArray, raw: Boolean) =
        if (data.size > MAX_TRANSCEIVE_LENGTH) TransceiveResult(TransceiveResult.RESULT_EXCEEDED_LENGTH, null)
        else TransceiveResult(TransceiveResult.RESULT_SUCCESS, data + byteArrayOf(0x90.toByte(), 0))

    override fun ndefRead(nativeHandle: Int) = message

    override fun ndefWrite(nativeHandle: Int, msg: NdefMessage?): Int {
        message = msg
        return 0
    }

    override fun ndefMakeReadOnly(nativeHandle: Int) = -1

    override fun ndefIsWritable(nativeHandle: Int) = true

    override fun formatNdef(nativeHandle: Int, key: ByteArray?) = -1

    override fun rediscover(nativeHandle: Int) = tag

    override fun setTimeout(technology: Int, timeout: Int): Int {
        timeouts[technology] = timeout
        return 0
    }

    /**
     * A technology with no timeout set gives 0 here, and resetTimeouts empties the map, whereas
     * the system NFC service falls back to each technology's default timeout.
     */
    override fun getTimeout(technology: Int) = timeouts[technology] ?: 0

    override fun resetTimeouts() = timeouts.clear()

    override fun canMakeReadOnly(ndefType: Int) = false

    override fun getMaxTransceiveLength(technology: Int) = MAX_TRANSCEIVE_LENGTH

    override fun getExtendedLengthApdusSupported() = false

    override fun isTagUpToDate(cookie: Long) = true

    companion object {
        const val MAX_TRANSCEIVE_LENGTH = 253
        private const val HANDLE = 7
    }
}
