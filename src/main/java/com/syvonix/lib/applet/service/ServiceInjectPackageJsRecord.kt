/*
 * Holds a private key and a list of script strings together with the callback to notify. Equality
 * and hashing use the same three fields, so records behave consistently as set elements or map
 * keys.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

class ServiceInjectPackageJsRecord(
    private val key: String,
    val packageJss: List<String>,
    val valueCallback: ValueCallback<String>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServiceInjectPackageJsRecord) return false

        // The callback is compared with its own equals; for a plain lambda that is identity, so
        // two records with the same key and list but different callback instances are unequal.
        return key == other.key && packageJss == other.packageJss
                && valueCallback == other.valueCallback
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + packageJss.hashCode()
        result = 31 * result + valueCallback.hashCode()
        return result
    }

    override fun toString(): String {
        return "ServiceInjectPackageJsRecord(key=$key, packageJss=$packageJss," +
                " valueCallback=$valueCallback)"
    }
}
