/*
 * Hashes text with MD5 and turns the 16 digest bytes into hex through FileUtil.byteArrayToHexStr.
 */
package com.syvonix.lib.applet.utils

import java.security.MessageDigest

object MD5Utils {

    /**
     * The MD5 digest of text's UTF-8 bytes as 32 lower-case hex digits.
     */
    fun getMD5String(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return FileUtil.byteArrayToHexStr(digest)
    }
}
