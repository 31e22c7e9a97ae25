/*
 * Holds what the file stores build on: the shared Gson, the directory layout and the one-line
 * encoding. Subclasses supply how entity lists are named, parsed and serialized, and every file
 * lookup goes through getStoreDirectory, so one override moves all of a store's files.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

/**
 * Base of the file stores. Every store keeps its files under "store" in the app's files dir;
 * a subclass narrows that to a directory of its own through getStoreDirectory.
 */
abstract class BaseStore<T>(context: Context) {
    /**
     * All stores share the one app-wide gSon instance.
     */
    protected val gson: Gson = gSon

    /**
     * Fixed when the store is built; overrides of getStoreDirectory build on it.
     */
    private val storeRoot = File(context.filesDir, "store")

    /**
     * The directory this store's files live in. Example: "<files dir>/store".
     */
    protected open fun getStoreDirectory(): File {
        return storeRoot
    }

    abstract fun getDirectoryName(entity: List<T>): String

    abstract fun parseLines(content: String): List<T>?

    abstract fun serialize(entity: List<T>): String

    /**
     * The file named id in this store's directory. It may not exist yet.
     */
    protected fun getFile(id: String): File {
        // Resolves against getStoreDirectory, so a subclass's override also changes where this
        // file lives.
        return File(getStoreDirectory(), id)
    }

    protected fun ensureDirectory(file: File) {
        // Creates missing parent directories and leaves existing ones alone.
        file.parentFile?.mkdirs()
    }

    /**
     * One line of a store file: the UTF-8 bytes of the text in Base64, without line breaks, so
     * a JSON text holding "\n" still takes one line. decode reverses it.
     */
    protected fun encode(text: String): String {
        return Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    protected fun decode(text: String): String {
        // Expects text made by encode; other input can make Base64.decode throw
        // IllegalArgumentException.
        return String(Base64.decode(text, Base64.NO_WRAP), Charsets.UTF_8)
    }

    /**
     * A missing file is left as it is.
     */
    protected fun deleteFile(id: String) {
        getFile(id).delete()
    }
}
