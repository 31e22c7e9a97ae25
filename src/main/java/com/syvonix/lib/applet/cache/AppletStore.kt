/*
 * File store of FinApplet records, kept under the store's /applet directory and keyed by applet
 * id.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * The applet records, one per applet id.
 */
class AppletStore(context: Context, debuggable: Boolean) : ScopedFileStore<FinApplet>(context, debuggable) {

    override fun fromJson(content: String): FinApplet? {
        return gson.fromJson(content, FinApplet::class.java)
    }

    override fun getKey(entity: FinApplet): String {
        // A null id is keyed by the empty string, so all id-less applets share one key.
        return entity.id.orEmpty()
    }

    override fun getSubDirectory(): String {
        return "/applet"
    }
}
