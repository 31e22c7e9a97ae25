/*
 * Extracts a zip, with or without a password, using zip4j on the calling thread, skipping excluded
 * entries and renaming mapped ones. Any problem becomes an error message that is logged and passed
 * to ZipCallback.onFailure; otherwise onSuccess runs. Exactly one callback method runs per call.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.modules.log.FLog
import net.lingala.zip4j.ZipFile

object AppUnzipper {

    private const val TAG = "AppUnzipper"

    /**
     * Unzips srcPath into destPath on the calling thread, then calls callback. password may be
     * null or empty for a zip without one. Entries are named by their path in the zip: those in
     * excludeList are skipped, and one that is a key of renameMap is written under its value.
     */
    fun unzip(
        srcPath: String,
        destPath: String,
        password: String?,
        renameMap: Map<String, String>? = null,
        excludeList: List<String>? = null,
        callback: ZipCallback
    ) {
        // The try yields null on success or the error text otherwise. The callbacks run outside
        // it, so an exception thrown by a callback is not reported as an unzip failure.
        val error = try {
            val zipFile = if (password.isNullOrEmpty()) ZipFile(srcPath) else ZipFile(srcPath, password.toCharArray())
            zipFile.use {
                if (!it.isValidZipFile) {
                    "not a zip file: $srcPath"
                } else {
                    for (header in it.fileHeaders) {
                        val name = header.fileName
                        // Names must match exactly, including any folder prefix such as
                        // "dir/a.txt".
                        if (excludeList != null && excludeList.contains(name)) {
                            continue
                        }
                        val newName = renameMap?.get(name)
                        if (newName == null) {
                            it.extractFile(header, destPath)
                        } else {
                            it.extractFile(header, destPath, newName)
                        }
                    }
                    null
                }
            }
        } catch (e: Exception) {
            // An exception without a message falls back to its toString.
            e.message ?: e.toString()
        }
        if (error == null) {
            callback.onSuccess()
        } else {
            FLog.e(TAG, "unzip $srcPath failed: $error")
            callback.onFailure(error)
        }
    }
}
