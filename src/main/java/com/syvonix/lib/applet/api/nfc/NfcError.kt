/*
 * Maps each outcome of the NFC API to an errno and a string resource, and builds the JSON answer
 * for an applet call from one. The answer's shape depends only on whether the value is OK.
 */
package com.syvonix.lib.applet.api.nfc

import android.content.Context
import androidx.annotation.StringRes
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import org.json.JSONObject

/** The NFC API's results: each with the errno and the message the applet gets. */
enum class NfcError(val code: Int, @StringRes val messageRes: Int) {
    /**
     * Codes start at 13000, and only OK is 0; toResult treats OK alone as success.
     */
    OK(0, R.string.fin_applet_nfc_ok),
    NOT_SUPPORTED(13000, R.string.fin_applet_nfc_not_supported),
    IS_OFF(13001, R.string.fin_applet_nfc_is_off),
    UNKNOWN_ERROR(13010, R.string.fin_applet_nfc_unknown_error),
    INVALID_PARAMETER(13011, R.string.fin_applet_nfc_invalid_parameter),
    PARSE_NDEF_MSG_FAILED(13012, R.string.fin_applet_nfc_parse_ndef_msg_failed),
    DISCOVERY_ALREADY_STARTED(13021, R.string.fin_applet_nfc_discovery_already_started),
    TAG_NOT_DISCOVERED(13022, R.string.fin_applet_nfc_tag_not_discovered),
    INVALID_TECH(13023, R.string.fin_applet_nfc_invalid_tech),
    UNAVAILABLE_TECH(13024, R.string.fin_applet_nfc_unavailable_tech),
    TECH_ALREADY_CONNECTED(13025, R.string.fin_applet_nfc_tech_already_connected),
    TECH_NOT_CONNECTED(13026, R.string.fin_applet_nfc_tech_not_connected),
    DISCOVERY_NOT_STARTED(13027, R.string.fin_applet_nfc_discovery_not_started);

    /** The answer to [name]: ok for [OK], a failure carrying the message otherwise. */
    fun toResult(context: Context, name: String): JSONObject =
        (if (this == OK) apiOk(name) else apiFail(name, context.getString(messageRes))).put("errno", code)
}
