/*
 * Decrypts a server payload into its uuid and typed data in one pass, turning every failure into
 * an empty result so callers only need to check the uuid.
 */
package com.syvonix.lib.applet.rest.model

import android.util.Base64
import com.google.gson.JsonObject
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A payload the server sends encrypted. encryptData is Base64 of a 16-byte IV followed by the
 * AES/CBC/PKCS5Padding ciphertext, keyed with the MD5 digest of the SDK secret. The plain text is
 * the JSON object {"uuid": <the uuid sent with the request>, "data": <T>}.
 */
class EncryptInfo<T>(val encryptData: String?) {

    /**
     * Never throws: a payload that cannot be decrypted or parsed gives a DecryptInfo with a null
     * uuid, which matches no request.
     */
    fun decryptInfo(secret: String, clazz: Class<T>): DecryptInfo<T> {
        return try {
            // A null encryptData becomes an empty array, which fails when the IV is taken and
            // lands in the catch.
            val bytes = Base64.decode(encryptData.orEmpty(), Base64.NO_WRAP)
            // MD5 yields 16 bytes, so the key is always AES-128 whatever the secret's length.
            val key = MessageDigest.getInstance("MD5").digest(secret.toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                IvParameterSpec(bytes, 0, IV_LENGTH)
            )
            // Example: 48 decoded bytes give a 16-byte IV and 32 bytes of ciphertext; a wrong key
            // usually fails the padding check and throws.
            val plain = cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH).toString(Charsets.UTF_8)
            val json = gSon.fromJson(plain, JsonObject::class.java)
            val uuid = json.get("uuid")?.takeUnless { it.isJsonNull }?.asString
            // A missing or JSON-null data field leaves data null even when uuid is set.
            val data = json.get("data")?.takeUnless { it.isJsonNull }?.let { gSon.fromJson(it, clazz) }
            DecryptInfo(uuid, data)
        } catch (e: Exception) {
            FLog.e("EncryptInfo", "decryptInfo failed: ${e.message}")
            DecryptInfo(null, null)
        }
    }

    data class DecryptInfo<T>(val uuid: String?, val data: T?)

    companion object {
        private const val IV_LENGTH = 16
    }
}
