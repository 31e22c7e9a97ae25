/*
 * Gathers file helpers that share no state: MD5, SHA-256 and SHA-1 digests rendered as lowercase
 * hex, stream-to-file copies, recursive deletion, GIF detection, file urls, extensions, sizes,
 * MIME types, and resolving a uri to a path. The two file digests share one streaming routine.
 * copyStream wraps copyStreamToFile for callers that want a Boolean instead of an exception.
 */
package com.syvonix.lib.applet.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * File helpers: digests, copies, deletion, urls and types.
 */
object FileDigest {

    /**
     * Lowercase hex of the file's MD5, or null when the file cannot be read.
     */
    fun md5(file: File): String? {
        return digest(file, "MD5")
    }

    /**
     * Lowercase hex of the SHA-1 of the string's UTF-8 bytes.
     */
    fun sha1(content: String): String {
        return toHex(MessageDigest.getInstance("SHA-1").digest(content.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Lowercase hex of the file's SHA-256, or null when the file cannot be read.
     */
    fun sha256(file: File): String? {
        return digest(file, "SHA-256")
    }

    private fun digest(file: File, algorithm: String): String? {
        // Missing paths and directories give null without opening anything.
        if (!file.isFile) {
            return null
        }
        return try {
            val md = MessageDigest.getInstance(algorithm)
            FileInputStream(file).use { input ->
                val buf = ByteArray(8192)
                // Reads 8 KiB at a time, so a large file is never held in memory whole; read
                // returns -1 at the end.
                var n = input.read(buf)
                while (n >= 0) {
                    md.update(buf, 0, n)
                    n = input.read(buf)
                }
            }
            toHex(md.digest())
        } catch (e: IOException) {
            null
        }
    }

    private fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // "%02x" on a Byte prints its unsigned value, so -1 becomes "ff".
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }

    /**
     * Deletes a file, or a directory with everything in it. A missing path is left alone.
     */
    fun deleteFile(path: String) {
        // deleteRecursively returns false on a partial failure, and that result is ignored here.
        File(path).deleteRecursively()
    }

    /**
     * Writes the stream to destPath, creating its directory, and closes the stream. A failure
     * throws and may leave a partial file.
     */
    @Throws(IOException::class)
    fun copyStreamToFile(inputStream: InputStream, destPath: String) {
        val dest = File(destPath)
        // Creates the parent folders so that opening the output cannot fail for want of them.
        dest.parentFile?.mkdirs()
        // Closes the input even when opening the output throws.
        inputStream.use { input ->
            FileOutputStream(dest).use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * As copyStreamToFile, but reports the outcome instead of throwing; a null stream gives false.
     */
    fun copyStream(inputStream: InputStream?, destPath: String): Boolean {
        if (inputStream == null) {
            return false
        }
        return try {
            copyStreamToFile(inputStream, destPath)
            true
        } catch (e: IOException) {
            false
        }
    }

    fun readFileBytes(file: File): ByteArray {
        // Reads the whole file into memory and throws if the file cannot be read.
        return file.readBytes()
    }

    /**
     * GIF data starts with "GIF8".
     */
    fun isGif(bytes: ByteArray): Boolean {
        // Checks the first four bytes; GIF87a and GIF89a both start this way.
        return bytes.size >= 4 &&
            bytes[0] == 'G'.code.toByte() &&
            bytes[1] == 'I'.code.toByte() &&
            bytes[2] == 'F'.code.toByte() &&
            bytes[3] == '8'.code.toByte()
    }

    fun getFileUrl(path: String): String {
        // No encoding is applied, so spaces or "#" in the path stay as they are.
        return "file://$path"
    }

    fun getFileUrl(file: File): String {
        return getFileUrl(file.absolutePath)
    }

    /**
     * The extension of the last path segment with its dot, e.g. ".png", or "" when it has none.
     */
    fun getFileExtension(path: String): String {
        // Only the last segment counts: "a.d/file" gives "", "x/b.tar.gz" gives ".gz", and
        // ".bashrc" gives itself.
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return if (dot < 0) "" else name.substring(dot)
    }

    /**
     * 0 when the file does not exist.
     */
    fun getFileSize(path: String): Long {
        return File(path).length()
    }

    /**
     * A content uri's type comes from its provider; any other uri's from its extension.
     */
    fun getMimeType(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            // The provider decides the type and may return null.
            return context.contentResolver.getType(uri)
        }
        // "photo.JPG" yields "jpg" and then "image/jpeg"; an unknown extension gives null.
        val extension = getFileExtension(uri.path.orEmpty()).removePrefix(".").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * The path of a file uri, or the data column of a content uri; null when there is none.
     */
    fun getFilePath(context: Context, uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        return when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> {
                // Asks only for the media DATA column; a provider without that column, a null
                // cursor or an empty result gives null.
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                            if (index >= 0) cursor.getString(index) else null
                        } else {
                            null
                        }
                    }
            }
            else -> null
        }
    }

    /**
     * A uri this app reads file through.
     */
    fun getUriForFile(context: Context, file: File): Uri = Uri.fromFile(file)
}
