/*
 * Base for request bodies signed before sending; subclasses set all their fields first and then
 * call generateSign or generateSignV2, because the sign covers the JSON of the whole object.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.FileUtil
import java.security.MessageDigest

/**
 * A request body the server checks: sign is the hex digest of the body's JSON (without sign)
 * followed by the SDK secret; MD5 for generateSign, SHA-256 for generateSignV2. uuid is sent with
 * encrypted requests and comes back inside the decrypted reply.
 */
open class SignedRequest {

    var uuid: String? = null

    var timestamp: Long = 0

    var sign: String? = null

    fun generateSign(secret: String?, cryptType: String?) = sign("MD5", secret)

    fun generateSignV2(secret: String?, cryptType: String?) = sign("SHA-256", secret)

    private fun sign(algorithm: String, secret: String?) {
        // Cleared first so a previous sign does not become part of the hashed JSON.
        sign = null
        timestamp = System.currentTimeMillis()
        val text = gSon.toJson(this) + secret.orEmpty()
        sign = FileUtil.byteArrayToHexStr(MessageDigest.getInstance(algorithm).digest(text.toByteArray(Charsets.UTF_8)))
    }
}
