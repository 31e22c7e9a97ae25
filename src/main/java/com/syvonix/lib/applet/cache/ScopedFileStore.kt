/*
 * Puts each EntityFileStore subclass in a folder of its own by overriding getStoreDirectory, the
 * hook BaseStore's file lookups go through.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import java.io.File

/**
 * An EntityFileStore in a directory of its own, named by getSubDirectory. A debuggable store sits
 * under "debug", apart from the others. Example: sub-directory "/usedapplet" gives
 * "<files dir>/store/usedapplet", or "<files dir>/store/debug/usedapplet" when debuggable.
 */
abstract class ScopedFileStore<T>(context: Context, private val debuggable: Boolean) :
    EntityFileStore<T>(context) {

    /**
     * The store's directory below the store root, starting with "/".
     */
    abstract fun getSubDirectory(): String

    override fun getStoreDirectory(): File {
        // The path is built by joining strings, so getSubDirectory must start with "/" or its name
        // runs into the parent folder's name.
        val root = super.getStoreDirectory().path + if (debuggable) "/debug" else ""
        return File(root + getSubDirectory())
    }
}
