/*
 * Base class for a package source provided by the host. createFactory builds the subclass by class
 * name, getPackageFile delivers a zip, and verifyPackageFile checks it. Each factory keeps a map
 * that counts retries by package name. Callers record, read and clear attempts through the three
 * count methods.
 */
package com.syvonix.lib.applet.modules.offline_package

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.FileDigest
import java.io.File

/**
 * Implemented by a host that ships applet packages itself (FinAppConfig.offlinePackageFactoryClass,
 * made through its no-arg constructor): it hands a package's zip to the library, which checks it
 * and may ask again after an error.
 */
abstract class AbsOfflinePackageFactory {

    /**
     * Keyed by package name, so packages that share a name also share a count.
     */
    private val retryCounts = HashMap<String, Int>()

    /**
     * Calls back with the zip of [pack] of the applet [finAppInfo], or null when it has none.
     */
    abstract fun getPackageFile(context: Context, finAppInfo: FinAppInfo, pack: Package, callback: FinCallback<File>)

    /** Whether the library asks again (up to 3 times) after a missing or failed file. */
    open fun retryIfError(): Boolean = false

    /**
     * The file passes when it has the package's md5, or the package names none; a failure is 13019.
     */
    open fun verifyPackageFile(pack: Package, file: File): VerifyResult {
        val md5 = pack.fileMd5
        // FileDigest.md5 is compared as an exact string, so the letter case of both digests must
        // match.
        return if (md5.isNullOrEmpty() || FileDigest.md5(file) == md5) VerifyResult(false, 0, null)
        else VerifyResult(true, 13019, "md5 of ${file.name} does not match")
    }

    fun getPackageRetryCount(pack: Package): Int = retryCounts[pack.name.orEmpty()] ?: 0

    fun recordPackageRetryCount(pack: Package) {
        // Each call adds one: the first call makes the count 1, and the third makes it 3.
        retryCounts[pack.name.orEmpty()] = getPackageRetryCount(pack) + 1
    }

    fun removePackageRetryCount(pack: Package) {
        retryCounts.remove(pack.name.orEmpty())
    }

    /** Whether a host package failed its check, and with which code and message. */
    data class VerifyResult(val isFailed: Boolean?, val errorCode: Int, val errorMsg: String?)

    companion object {
        @JvmStatic
        fun createFactory(className: String): AbsOfflinePackageFactory? = try {
            // Any failure is logged and returns null. This includes an unknown class, a class with
            // no no-arg constructor, and a class that is not a factory.
            Class.forName(className).getDeclaredConstructor().newInstance() as AbsOfflinePackageFactory
        } catch (e: Exception) {
            FLog.e("AbsOfflinePackageFactory", "cannot create $className", e)
            null
        }
    }
}
