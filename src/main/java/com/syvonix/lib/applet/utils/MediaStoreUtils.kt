/*
 * Publishes a private file to shared storage and registers it with the media store, taking one of
 * two routes depending on the Android version. From Q on, the row is inserted first with a
 * relative path and the bytes are written through its uri. Before Q, the file is copied into the
 * public folder directly and registered by its absolute path. Any exception yields null.
 */
package com.syvonix.lib.applet.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Copies files into the shared media store, where the gallery and other apps see them.
 */
object MediaStoreUtils {

    /**
     * Copies file as displayName into the public folder dirType/subDir (e.g. DCIM/Camera) and
     * enters it in type's collection; the entry's uri, or null when it could not be written.
     */
    @JvmStatic
    fun saveToPublicDir(file: File, context: Context, type: MediaType, displayName: String, dirType: String, subDir: String): Uri? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            // The MIME type comes from the source file's uri, not from displayName.
            put(MediaStore.MediaColumns.MIME_TYPE, FileDigest.getMimeType(context, Uri.fromFile(file)))
        }
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "$dirType/$subDir")
                val uri = resolver.insert(type.contentUri, values) ?: return null
                val out = resolver.openOutputStream(uri)
                if (out == null) {
                    // Without a stream the just-inserted row would stay empty in the store, so it
                    // is removed before giving up.
                    resolver.delete(uri, null, null)
                    return null
                }
                out.use { file.inputStream().use { input -> input.copyTo(it) } }
                uri
            } else {
                @Suppress("DEPRECATION")
                val dest = File(File(Environment.getExternalStoragePublicDirectory(dirType), subDir).apply { mkdirs() }, displayName)
                file.copyTo(dest, true)
                @Suppress("DEPRECATION")
                values.put(MediaStore.MediaColumns.DATA, dest.absolutePath)
                resolver.insert(type.contentUri, values)
            }
        } catch (e: Exception) {
            null
        }
    }
}
