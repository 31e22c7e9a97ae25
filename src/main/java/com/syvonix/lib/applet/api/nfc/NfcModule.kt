/*
 * Bridges applet NFC calls to Android: invoke routes each event to a handler that answers through
 * an ICallback. Starting discovery turns on foreground dispatch for the host activity, so tags
 * arrive through onNewIntent. There handleTagDiscovered reports each tag as an onNFCDiscovered
 * event and stores it in lastTag. Connect, transceive and the other tech calls then act on
 * activeTech, a single NfcTech object built for lastTag, and most of them reply through
 * buildResultCallback. A new NFC intent clears lastTag and activeTech, so a tag must be discovered
 * before a tech object is set, and a tech object must be set before it is used.
 */
package com.syvonix.lib.applet.api.nfc

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.nfc.tech.IsoDepTech
import com.syvonix.lib.applet.api.nfc.tech.MifareClassicTech
import com.syvonix.lib.applet.api.nfc.tech.MifareUltralightTech
import com.syvonix.lib.applet.api.nfc.tech.NdefTech
import com.syvonix.lib.applet.api.nfc.tech.NfcATech
import com.syvonix.lib.applet.api.nfc.tech.NfcBTech
import com.syvonix.lib.applet.api.nfc.tech.NfcFTech
import com.syvonix.lib.applet.api.nfc.tech.NfcTech
import com.syvonix.lib.applet.api.nfc.tech.NfcVTech
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.ContextHelper
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance holds the NFC state for its activity, so every call made through invoke shares the
 * same tag and tech.
 */
internal class NfcModule(context: Context) : BaseApi(context) {
    /**
     * Records whether the applet asked for discovery, so that onPause and onResume can switch
     * foreground dispatch off and back on across the activity's lifecycle.
     */
    private var discovering = false
    /**
     * The last tag delivered by an NFC intent, or null before any discovery and right after a new
     * intent arrives.
     */
    private var lastTag: Tag? = null
    /**
     * The one tech object that tech calls act on. Creating another tech object replaces it, and a
     * successful NFCClose clears it.
     */
    private var activeTech: NfcTech<*>? = null

    /**
     * The context must be a FinAppHomeActivity; any other context fails with a ClassCastException
     * when the module is constructed.
     */
    private val activity = context as FinAppHomeActivity
    /**
     * The adapter is null on devices without NFC hardware, which is why every use of it checks for
     * null.
     */
    private val nfcAdapter by lazy { NfcAdapter.getDefaultAdapter(context) }
    private val intent by lazy {
        // SINGLE_TOP makes the running activity receive the tag intent in onNewIntent, instead of
        // a new activity being started.
        Intent(context, activity.javaClass).apply { addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) }
    }
    private val pendingIntent by lazy {
        // The intent must be mutable so that the system can add the tag extras before it delivers
        // the intent.
        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)
    }

    override fun apis(): Array<String> {
        // The eight tech names come first, followed by the event names that invoke dispatches.
        return arrayOf(
            "ISO-DEP",
            "MIFARE Classic",
            "MIFARE Ultralight",
            "NDEF",
            "NFC-A",
            "NFC-B",
            "NFC-F",
            "NFC-V",

            "isSupportNFC",
            "startNFCDiscovery",
            "stopNFCDiscovery",
            "NFCConnect",
            "NFCClose",
            "NFCGetHistoricalBytes",
            "NFCGetAtqa",
            "NFCGetMaxTransceiveLength",
            "NFCGetSak",
            "isNFCTechConnected",
            "NFCSetTimeout",
            "NFCTransceive",
            "writeNdefMessage"
        )
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        val action = intent.action
        // Only the three tag-discovery actions are handled here; any other intent leaves the
        // stored tag and tech untouched.
        if (action != null && ContextHelper.isOneOf(action, arrayOf(NfcAdapter.ACTION_TAG_DISCOVERED, NfcAdapter.ACTION_TECH_DISCOVERED, NfcAdapter.ACTION_NDEF_DISCOVERED))) {
            // Any tag or tech from an earlier discovery is dropped before the new one is read. If
            // the intent carries no tag extra, lastTag stays null.
            lastTag = null
            activeTech = null
            handleTagDiscovered(intent)
        }
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch may only be enabled while the activity is resumed, so it is dropped
        // here and restored in onResume without changing the discovering flag.
        if (discovering) {
            disableForeground()
        }
    }

    override fun onResume() {
        super.onResume()
        if (discovering) {
            enableForeground()
        }
    }

    override fun invoke(event: String, params: JSONObject, callback: ICallback) {
        try {
            when (event) {
                "isSupportNFC" -> checkSupportNfc(callback)
                "startNFCDiscovery" -> startDiscovery(callback)
                "stopNFCDiscovery" -> stopDiscovery(callback)
                "NFCConnect" -> {
                    // optString returns an empty string when the key is missing, so a missing tech
                    // and an empty tech are treated alike.
                    val tech = params.optString("tech")
                    when {
                        tech.isEmpty() -> callback.onFail()
                        // Asking again for the tech that is already active and connected is
                        // refused rather than creating a second object for it.
                        tech == activeTech?.techName() && activeTech?.isConnected() == true -> {
                            callback.onFail(NfcError.TECH_ALREADY_CONNECTED.toResult(context, event))
                        }
                        else -> {
                            val newTech = createTech(event, tech, callback)
                            when {
                                newTech == null -> callback.onFail(NfcError.UNAVAILABLE_TECH.toResult(context, event))
                                else -> {
                                    // The new object replaces any earlier active tech before the
                                    // connect call.
                                    activeTech = newTech
                                    connect(callback)
                                }
                            }
                        }
                    }
                }
                "NFCClose" -> close(callback)
                "NFCSetTimeout" -> {
                    val tech = params.optString("tech")
                    if (tech.isEmpty()) {
                        callback.onFail(NfcError.INVALID_TECH.toResult(context, event))
                    } else {
                        // techNamed keeps the active tech if its name matches. When createTech
                        // fails it has already answered the callback, so the return leaves invoke
                        // without a second reply.
                        activeTech = techNamed(event, tech, callback) ?: return
                        setTimeout(params.optInt("timeout"), callback)
                    }
                }
                "NFCTransceive" -> {
                    val tech = params.optString("tech")
                    if (tech.isEmpty()) {
                        callback.onFail(NfcError.INVALID_TECH.toResult(context, event))
                    } else {
                        activeTech = techNamed(event, tech, callback) ?: return
                        val data = params.optString("data")
                        if (data.isEmpty()) {
                            callback.onFail(NfcError.INVALID_PARAMETER.toResult(context, event))
                        } else {
                            // An invalid Base64 string makes decode throw. The catch below then
                            // reports it as UNKNOWN_ERROR.
                            transceive(Base64.decode(data, Base64.NO_WRAP), callback)
                        }
                    }
                }
                "NFCGetMaxTransceiveLength" -> {
                    val tech = params.optString("tech")
                    if (tech.isEmpty()) {
                        callback.onFail(NfcError.INVALID_TECH.toResult(context, event))
                    } else {
                        activeTech = techNamed(event, tech, callback) ?: return
                        getMaxTransceiveLength(callback)
                    }
                }
                "NFCGetHistoricalBytes" -> getHistoricalBytes(callback)
                "NFCGetAtqa" -> getAtqa(callback)
                "NFCGetSak" -> getSak(callback)
                "isNFCTechConnected" -> isTechConnected(callback)
                "writeNdefMessage" -> {
                    // Each of the three keys is optional, but at least one of them must be
                    // present.
                    val uris = params.optJSONArray("uris")
                    val texts = params.optJSONArray("texts")
                    val records = params.optJSONArray("records")
                    when {
                        uris == null && texts == null && records == null -> {
                            callback.onFail(NfcError.INVALID_PARAMETER.toResult(context, event))
                        }
                        else -> {
                            // The first non-empty array decides which kind of records is written
                            val ndefRecords = arrayOf(uris, texts, records)
                                .firstOrNull { it != null && it.length() > 0 }
                                ?.let {
                                    // The branch is picked by comparing against the three arrays.
                                    // For example, with uris = [] and texts = ["hi"], the first
                                    // non-empty array is texts, so one text record is built.
                                    when (it) {
                                        uris -> {
                                            Array(it.length()) { i ->
                                                NdefRecord.createUri(it.optString(i))
                                            }
                                        }
                                        texts -> {
                                            Array(it.length()) { i ->
                                                NdefRecord.createTextRecord(null, it.optString(i))
                                            }
                                        }
                                        records -> {
                                            Array(it.length()) { i ->
                                                it.optJSONObject(i).run {
                                                    // Each field of a raw record is Base64 text, and
                                                    // every record is written with the well-known TNF
                                                    // whatever its type bytes are.
                                                    val id = Base64.decode(optString("id"), Base64.NO_WRAP)
                                                    val type = Base64.decode(optString("type"), Base64.NO_WRAP)
                                                    val payload = Base64.decode(optString("payload"), Base64.NO_WRAP)
                                                    NdefRecord(NdefRecord.TNF_WELL_KNOWN, type, id, payload)
                                                }
                                            }
                                        }
                                        else -> null
                                    }
                                }
                            // Null here means every array that was given is empty.
                            if (ndefRecords == null) {
                                callback.onFail(NfcError.PARSE_NDEF_MSG_FAILED.toResult(context, event))
                            } else {
                                writeNdef(ndefRecords, callback)
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any exception thrown in a handler, including bad Base64 or JSON, is logged and
            // turned into an UNKNOWN_ERROR reply for the event.
            e.printStackTrace()
            FLog.w(TAG, null, e)
            callback.onFail(NfcError.UNKNOWN_ERROR.toResult(context, event))
        }
    }

    private fun startDiscovery(callback: ICallback) {
        requireAdapter("startNFCDiscovery", callback) {
            when {
                discovering -> {
                    callback.onFail(NfcError.DISCOVERY_ALREADY_STARTED.toResult(context, "startNFCDiscovery"))
                }
                else -> {
                    // Enabling dispatch happens before the flag is set, so a throw here leaves
                    // discovering false.
                    enableForeground()
                    discovering = true
                    callback.onSuccess(NfcError.OK.toResult(context, "startNFCDiscovery"))
                }
            }
        }
    }

    private fun stopDiscovery(callback: ICallback) {
        requireAdapter("stopNFCDiscovery", callback) {
            when {
                !discovering -> {
                    callback.onFail(NfcError.DISCOVERY_NOT_STARTED.toResult(context, "stopNFCDiscovery"))
                }
                else -> {
                    // The flag is cleared only after dispatch is disabled, so onResume will not
                    // enable dispatch again.
                    disableForeground()
                    discovering = false
                    callback.onSuccess(NfcError.OK.toResult(context, "stopNFCDiscovery"))
                }
            }
        }
    }

    private fun close(callback: ICallback) {
        // A successful close clears activeTech, so later tech calls fail with TECH_NOT_CONNECTED
        // until NFCConnect runs again.
        requireConnectedTech("NFCClose", callback) { tech ->
            tech.close(buildResultCallback("NFCClose", callback) { _: JSONObject, _: Unit ->
                activeTech = null
            })
        }
    }

    private fun connect(callback: ICallback?) {
        // activeTech was set in invoke just before this call, so the check here only fails when no
        // tag has been stored.
        requireConnectedTech("NFCConnect", callback) { tech ->
            tech.connect(buildResultCallback("NFCConnect", callback))
        }
    }

    private fun setTimeout(timeout: Int, callback: ICallback?) {
        requireConnectedTech("NFCSetTimeout", callback) { tech ->
            tech.setTimeout(timeout, buildResultCallback("NFCSetTimeout", callback))
        }
    }

    private fun transceive(data: ByteArray, callback: ICallback?) {
        requireConnectedTech("NFCTransceive", callback) { tech ->
            tech.transceive(data, buildResultCallback("NFCTransceive", callback) { ret: JSONObject, resp: ByteArray ->
                ret.put("data", Base64.encodeToString(resp, Base64.NO_WRAP))
            })
        }
    }

    private fun getMaxTransceiveLength(callback: ICallback?) {
        requireConnectedTech("NFCGetMaxTransceiveLength", callback) { tech ->
            tech.getMaxTransceiveLength(buildResultCallback("NFCGetMaxTransceiveLength", callback) { ret: JSONObject, len: Int ->
                ret.put("length", len)
            })
        }
    }

    private fun getHistoricalBytes(callback: ICallback?) {
        requireConnectedTech("NFCGetHistoricalBytes", callback) { tech ->
            tech.getHistoricalBytes(buildResultCallback("NFCGetHistoricalBytes", callback) { ret: JSONObject, histBytes: ByteArray ->
                ret.put("histBytes", Base64.encodeToString(histBytes, Base64.NO_WRAP))
            })
        }
    }

    private fun getAtqa(callback: ICallback?) {
        // Without a connected tech, fall back to NFC-A for the discovered tag
        if (lastTag != null && activeTech == null) {
            // The NFC-A object is created without checking the tag's tech list, and it stays the
            // active tech for later calls.
            activeTech = NfcATech.create(lastTag!!)
        }
        requireConnectedTech("NFCGetAtqa", callback) { tech ->
            tech.getAtqa(buildResultCallback("NFCGetAtqa", callback) { ret: JSONObject, atqa: ByteArray ->
                ret.put("atqa", Base64.encodeToString(atqa, Base64.NO_WRAP))
            })
        }
    }

    private fun getSak(callback: ICallback?) {
        // Without a connected tech, fall back to NFC-A for the discovered tag
        if (lastTag != null && activeTech == null) {
            activeTech = NfcATech.create(lastTag!!)
        }
        requireConnectedTech("NFCGetSak", callback) { tech ->
            tech.getSak(buildResultCallback("NFCGetSak", callback) { ret: JSONObject, sak: Short ->
                ret.put("sak", sak)
            })
        }
    }

    private fun isTechConnected(callback: ICallback?) {
        // Reports the tech object's own connection state. The check before it only requires that a
        // tag and a tech object exist.
        requireConnectedTech("isNFCTechConnected", callback) { tech ->
            callback?.onSuccess(
                apiOk("isNFCTechConnected")
                    .put("connected", tech.isConnected())
            )
        }
    }

    private fun writeNdef(records: Array<NdefRecord>, callback: ICallback?) {
        requireConnectedTech("writeNdefMessage", callback) { tech ->
            tech.writeNdef(records, buildResultCallback("writeNdefMessage", callback))
        }
    }

    private fun checkSupportNfc(callback: ICallback?) {
        // Only the presence of an adapter is checked here; unlike requireAdapter, a device with
        // NFC switched off still counts as supported.
        if (nfcAdapter == null) {
            callback?.onFail(apiFail("isSupportNFC"))
        } else {
            callback?.onSuccess(apiOk("isSupportNFC"))
        }
    }

    private fun enableForeground() {
        // Passing null filters and null tech lists lets every tag be dispatched to this activity.
        nfcAdapter?.enableForegroundDispatch(activity, pendingIntent, null, null)
    }

    private fun disableForeground() {
        nfcAdapter?.disableForegroundDispatch(activity)
    }

    private fun requireAdapter(
        name: String,
        callback: ICallback?,
        block: (NfcAdapter) -> Unit
    ) {
        // A missing adapter answers NOT_SUPPORTED. An adapter that is present but switched off
        // answers IS_OFF, and only an enabled adapter runs the block.
        if (nfcAdapter == null) {
            callback?.onFail(NfcError.NOT_SUPPORTED.toResult(context, name))
        } else if (!nfcAdapter!!.isEnabled) {
            callback?.onFail(NfcError.IS_OFF.toResult(context, name))
        } else {
            block(nfcAdapter!!)
        }
    }

    private fun requireConnectedTech(
        name: String,
        callback: ICallback?,
        block: (NfcTech<*>) -> Unit
    ) {
        // Despite its name, this checks only that a tag and a tech object exist. Whether the tech
        // is connected is left to the NfcTech call inside the block.
        if (lastTag == null) {
            callback?.onFail(NfcError.TAG_NOT_DISCOVERED.toResult(context, name))
        } else if (activeTech == null) {
            callback?.onFail(NfcError.TECH_NOT_CONNECTED.toResult(context, name))
        } else {
            block(activeTech!!)
        }
    }

    /**
     * The active tech of that name is kept; another name gets a fresh object, and when createTech
     * fails (and answers) the result is null.
     */
    private fun techNamed(name: String, tech: String, callback: ICallback): NfcTech<*>? =
        activeTech?.takeIf { it.techName() == tech } ?: createTech(name, tech, callback)

    /**
     * On every failure path this answers the callback itself before it returns null, so callers
     * only need to stop.
     */
    private fun createTech(name: String, tech: String, callback: ICallback?): NfcTech<*>? {
        if (lastTag == null) {
            callback?.onFail(NfcError.TAG_NOT_DISCOVERED.toResult(context, name))
            return null
        }
        // The requested name must be one of the tech names that NfcTagUtils reports for the stored
        // tag; otherwise the answer is UNAVAILABLE_TECH.
        if (NfcTagUtils.techType(lastTag!!).none { it == tech }) {
            callback?.onFail(NfcError.UNAVAILABLE_TECH.toResult(context, name))
            return null
        }

        val nfcTech = when (tech) {
            "NFC-A" -> NfcATech.create(lastTag!!)
            "NFC-B" -> NfcBTech.create(lastTag!!)
            "NFC-F" -> NfcFTech.create(lastTag!!)
            "NFC-V" -> NfcVTech.create(lastTag!!)
            "ISO-DEP" -> IsoDepTech.create(lastTag!!)
            "MIFARE Classic" -> MifareClassicTech.create(lastTag!!)
            "MIFARE Ultralight" -> MifareUltralightTech.create(lastTag!!)
            "NDEF" -> NdefTech.create(lastTag!!)
            else -> null
        }
        // Reached when the name passes the tag's tech list but has no branch above, or when a
        // create call returns null.
        if (nfcTech == null) {
            callback?.onFail(NfcError.INVALID_TECH.toResult(context, name))
            return null
        }
        return nfcTech
    }

    /**
     * Synchronized so that two tag intents cannot interleave their reads and their updates of
     * lastTag.
     */
    @Synchronized
    private fun handleTagDiscovered(intent: Intent) {
        // An intent without a tag extra does nothing, which leaves lastTag null after onNewIntent
        // has cleared it.
        intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)?.let { tag ->
            val retObj = NfcTagUtils.tagToJson(tag)
            if (NfcTagUtils.isNdef(tag)) {
                // The NDEF message is read eagerly, so the discovery event already carries it
                // under messages.
                Ndef.get(tag)?.let { ndef ->
                    try {
                        ndef.connect()
                        val msg = ndef.ndefMessage
                        if (msg != null) {
                            retObj.put("messages", JSONArray().put(NfcTagUtils.toJson(msg)))
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        FLog.w(TAG, null, e)
                    } finally {
                        // The NDEF connection is always closed, so that later tech objects can
                        // connect to the tag.
                        ndef.close()
                    }
                }
            }
            // The event is sent before lastTag is set, so a call made from inside the handler
            // would still see the tag as undiscovered.
            activity.subscribeHandler("onNFCDiscovered", retObj.toString(), 0, null)
            lastTag = tag
        }
    }

    /**
     * Adapts an NfcTech result to the applet's callback. The optional success lambda adds result
     * fields to the OK object; without it, a plain OK result is sent.
     */
    private fun <T> buildResultCallback(
        name: String,
        callback: ICallback?,
        success: ((JSONObject, T) -> Unit)? = null
    ): NfcTech.Callback<T> {
        return object : NfcTech.Callback<T> {
            override fun onFail(error: NfcError, errMsg: String) {
                callback?.onFail(
                    apiFail(name)
                        .put("errno", error.code)
                        .put("errMsg", context.getString(error.messageRes) + ":" + errMsg)
                )
            }

            override fun onSuccess(ret: T) {
                if (success != null) {
                    apiOk(name).let {
                        // The lambda fills the same object that is passed to onSuccess, so the
                        // fields it adds reach the applet.
                        success.invoke(it, ret)
                        callback?.onSuccess(it)
                    }
                } else {
                    callback?.onSuccess(NfcError.OK.toResult(context, name))
                }
            }
        }
    }

    companion object {
        /**
         * The tag used for the log calls in this module.
         */
        private const val TAG = "NfcModule"
    }
}
