package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.modules.log.FLog
import java.io.File
import java.io.IOException

object FileUtil {

    /**
     * Writes content as UTF-8, replacing the file and creating its folders. A failure is logged.
     */
    fun writeToFile(path: String, content: String) {
        try {
            val file = File(path)
            file.parentFile?.mkdirs()
            file.writeText(content)
        } catch (e: IOException) {
            FLog.e("FileUtil", "writeToFile $path", e)
        }
    }

    /** Makes sure the directory exists, as before a package is unzipped into it. */
    fun ensureDir(dir: File) {
        if (!dir.isDirectory) {
            dir.mkdirs()
        }
    }

    fun getFileMd5(file: File): String? = FileDigest.md5(file)

    /** The file's length in bytes. */
    fun getSize(file: File): Long = file.length()

    /**
     * Lower-case hex, two digits a byte.
     */
    fun byteArrayToHexStr(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            sb.append(String.format("%02x", b.toInt() and 0xff))
        }
        return sb.toString()
    }
}
