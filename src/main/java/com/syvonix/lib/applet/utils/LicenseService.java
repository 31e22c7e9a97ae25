/*
 * Decrypts SM2 ciphertext with a Base64 private key, generates SM2 key pairs in the same Base64
 * formats, and hashes text with SHA-256. Every operation uses the shared sm2p256v1 domain, built
 * once at class load. The class keeps no other state, so its methods can be called in any order.
 */
package com.syvonix.lib.applet.utils;

import android.util.Base64;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * SM2 (curve sm2p256v1, ciphertext C1C3C2) and SHA-256 over BouncyCastle. Keys are Base64: the
 * private key is the 32-byte scalar, the public key the uncompressed point; ciphertext is Base64.
 */
public class LicenseService {

    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    /**
     * Built once and shared by decryption and key generation, so keys and ciphertexts use the same
     * curve.
     */
    private static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    /**
     * The plain text of [data], or null when it is not Base64 or does not decrypt with the key.
     */
    public String decodeBySM2(String data, String base64PrivateKey) {
        try {
            // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or more is not taken
            // as negative.
            BigInteger d = new BigInteger(1, Base64.decode(base64PrivateKey, Base64.NO_WRAP));
            // C1C3C2 must match the order the encrypting side used; otherwise decryption fails and
            // null is returned.
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            // false selects decryption.
            engine.init(false, new ECPrivateKeyParameters(d, DOMAIN));
            byte[] cipher = Base64.decode(data, Base64.NO_WRAP);
            return new String(engine.processBlock(cipher, 0, cipher.length), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, a wrong key or a failed integrity check all end here as null.
            return null;
        }
    }

    /** SHA-256 of the UTF-8 bytes of [data], as lower-case hex. */
    public String messageDigestBySHA(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new SM2 key pair: "publicKey" and "privateKey". */
    public Map<String, String> getSM2Key() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
        // false asks for the uncompressed encoding: 0x04 followed by the 32-byte x and y, 65 bytes
        // in all.
        byte[] q = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        Map<String, String> keys = new HashMap<>();
        keys.put("publicKey", Base64.encodeToString(q, Base64.NO_WRAP));
        // Pads the scalar to exactly 32 bytes, so a small value keeps its leading zeros.
        keys.put("privateKey", Base64.encodeToString(BigIntegers.asUnsignedByteArray(32, d), Base64.NO_WRAP));
        return keys;
    }
}
