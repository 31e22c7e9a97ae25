/*
 * Wraps a report record and the device id into a body signed through the MD5 path of
 * SignedRequest, also on every resend, so the server always sees a timestamp with a matching sign.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord

/** An upload of recorded events, signed as every applet-server request is. */
class PrivateReportReq(
    val record: PrivateReportRecord,
    val exp: PrivateReportExp
) : SignedRequest() {

    /** Signs again, with a new timestamp, before a resend. */
    fun resetData(secret: String?, cryptType: String?) = generateSign(secret, cryptType)

    override fun toString() = "PrivateReportReq(record=$record, exp=$exp, timestamp=$timestamp, sign=$sign)"
}
