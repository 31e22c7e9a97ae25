/*
 * Base of the per-tech wrappers; each subclass overrides only the operations its platform class
 * offers. Every call, supported or not, ends in exactly one onFail or onSuccess on the given
 * callback. answer is the shared path: it runs the platform call and sorts any exception into an
 * NfcError, and unsupported gives the INVALID_TECH answer for operations a subclass leaves alone.
 */
package com.syvonix.lib.applet.api.nfc.tech

import android.nfc.FormatException
import android.nfc.NdefRecord
import android.nfc.tech.TagTechnology
import com.syvonix.lib.applet.api.nfc.NfcError

/**
 * One tech of the discovered tag, driven through its platform class [T]. Every operation answers
 * through a [Callback]; those the tech lacks fail with [NfcError.INVALID_TECH].
 */
abstract class NfcTech<T : TagTechnology>(protected val tech: T, private val name: String) {

    /**
     * The answer of one operation: onFail receives an NfcError and a message, and onSuccess
     * receives the result.
     */
    interface Callback<T> {
        fun onFail(error: NfcError, errMsg: String)

        fun onSuccess(ret: T)
    }

    fun techName(): String = name

    fun isConnected(): Boolean = tech.isConnected

    /**
     * connect passes its own state error, so an IllegalStateException here becomes
     * TECH_ALREADY_CONNECTED instead of the default TECH_NOT_CONNECTED.
     */
    fun connect(callback: Callback<Unit>) = answer(callback, NfcError.TECH_ALREADY_CONNECTED) { tech.connect() }

    /**
     * close uses the default state error.
     */
    fun close(callback: Callback<Unit>) = answer(callback) { tech.close() }

    open fun setTimeout(timeout: Int, callback: Callback<Unit>) = unsupported(callback, "setTimeout")

    open fun transceive(data: ByteArray, callback: Callback<ByteArray>) = unsupported(callback, "transceive")

    open fun getMaxTransceiveLength(callback: Callback<Int>) = unsupported(callback, "getMaxTransceiveLength")

    open fun getHistoricalBytes(callback: Callback<ByteArray>) = unsupported(callback, "getHistoricalBytes")

    open fun getAtqa(callback: Callback<ByteArray>) = unsupported(callback, "getAtqa")

    open fun getSak(callback: Callback<Short>) = unsupported(callback, "getSak")

    /**
     * The failure message names the operation writeNdefMessage, not this method's own name.
     */
    open fun writeNdef(records: Array<NdefRecord>, callback: Callback<Unit>) = unsupported(callback, "writeNdefMessage")

    /** Runs [block]; a tech not connected (the platform's IllegalStateException) fails with [stateError]. */
    protected fun <R> answer(callback: Callback<R>, stateError: NfcError = NfcError.TECH_NOT_CONNECTED, block: () -> R) {
        // Each catch returns after onFail, so onSuccess runs only when block returned normally.
        val ret = try {
            block()
        } catch (e: IllegalStateException) {
            // A null exception message becomes an empty errMsg.
            return callback.onFail(stateError, e.message.orEmpty())
        } catch (e: FormatException) {
            // FormatException and IllegalStateException are caught before the general Exception
            // clause, which would otherwise take them; the order keeps their own codes.
            return callback.onFail(NfcError.PARSE_NDEF_MSG_FAILED, e.message.orEmpty())
        } catch (e: Exception) {
            return callback.onFail(NfcError.UNKNOWN_ERROR, e.message.orEmpty())
        }
        callback.onSuccess(ret)
    }

    /**
     * Example: an NFC-B wrapper asked for setTimeout fails with INVALID_TECH and "NFC-B does not
     * support setTimeout".
     */
    private fun unsupported(callback: Callback<*>, operation: String) =
        callback.onFail(NfcError.INVALID_TECH, "$name does not support $operation")
}
