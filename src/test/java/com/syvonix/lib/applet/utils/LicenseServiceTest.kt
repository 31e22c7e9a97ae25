/*
 * Tests the SM2 decoding and SHA-256 helpers in LicenseServiceUtils. The test's own encrypt
 * function uses Bouncy Castle, so decodeBySM2 is checked against ciphertext it did not produce
 * itself.
 */
package com.syvonix.lib.applet.utils

import android.util.Base64
import org.bouncycastle.asn1.gm.GMNamedCurves
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.SecureRandom

@RunWith(RobolectricTestRunner::class)
class LicenseServiceTest {

    private fun encrypt(text: String, base64PublicKey: String): String {
        // Builds the domain parameters from the named SM2 curve sm2p256v1.
        val curve = GMNamedCurves.getByName("sm2p256v1")
        val domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)
        // The public key is a Base64-encoded curve point, decoded on the same curve.
        val q = curve.curve.decodePoint(Base64.decode(base64PublicKey, Base64.NO_WRAP))
        // Uses C1C3C2 output order. A round trip only works if decodeBySM2 reads that same order.
        val engine = SM2Engine(SM2Engine.Mode.C1C3C2)
        engine.init(true, ParametersWithRandom(ECPublicKeyParameters(q, domain), SecureRandom()))
        val plain = text.toByteArray()
        // The ciphertext is Base64 without line breaks, the same flag used to decode the key.
        return Base64.encodeToString(engine.processBlock(plain, 0, plain.size), Base64.NO_WRAP)
    }

    @Test
    fun sm2TextDecodesOnlyWithTheMatchingPrivateKey() {
        // Each call yields a fresh key pair, read from a map under "publicKey" and "privateKey".
        val keys = LicenseServiceUtils.getSM2Key()
        val other = LicenseServiceUtils.getSM2Key()
        val cipher = encrypt("licence ok", keys.getValue("publicKey"))
        assertEquals("licence ok", LicenseServiceUtils.decodeBySM2(cipher, keys.getValue("privateKey")))
        // The wrong private key and input that is not SM2 both give null; neither throws.
        assertNull(LicenseServiceUtils.decodeBySM2(cipher, other.getValue("privateKey")))
        assertNull(LicenseServiceUtils.decodeBySM2("not sm2", keys.getValue("privateKey")))
    }

    @Test
    fun sha256IsLowerCaseHex() {
        // The SHA-256 of "abc" must come back as 64 lowercase hex characters.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", LicenseServiceUtils.messageDigestSha256("abc"))
    }
}
