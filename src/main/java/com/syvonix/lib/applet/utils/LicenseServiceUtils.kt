/*
 * Forwards SM2 decryption, SHA-256 digest and SM2 key-pair requests to the service from
 * LicenseServiceManager.getService(), which is fetched again on every call and does the real work.
 */
package com.syvonix.lib.applet.utils

object LicenseServiceUtils {

    /**
     * 国密解密
     */
    fun decodeBySM2(data: String, base64PrivateKey: String): String? {
        return LicenseServiceManager.getService().decodeBySM2(data, base64PrivateKey)
    }

    fun messageDigestSha256(data: String): String {
        return LicenseServiceManager.getService().messageDigestBySHA(data)
    }

    /**
     * 获取国密公私钥
     */
    fun getSM2Key(): Map<String, String> {
        return LicenseServiceManager.getService().sM2Key
    }

}
