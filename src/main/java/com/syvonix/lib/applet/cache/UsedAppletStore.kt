/*
 * Records per-user applet usage, with its last-used time and use count, as entries in a
 * ScopedFileStore under the "/usedapplet" subdirectory.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet

class UsedAppletStore(context: Context, debuggable: Boolean) : ScopedFileStore<UsedApplet>(context, debuggable) {

    override fun fromJson(content: String): UsedApplet? {
        return gson.fromJson(content, UsedApplet::class.java)
    }

    override fun getKey(entity: UsedApplet): String {
        // The applet id and user id are joined directly, so id "a1" with user "u2" gives "a1u2". A
        // null userId gives the id alone.
        return "${entity.id}${entity.userId ?: ""}"
    }

    fun recordUsage(applet: FinApplet, userId: String) {
        // Copies timeLastUsed and numberUsed from the applet as given. Nothing here increments
        // them.
        upsert(
            UsedApplet(
                id = applet.id,
                timeLastUsed = applet.timeLastUsed,
                numberUsed = applet.numberUsed,
                userId = userId
            )
        )
    }

    override fun getSubDirectory(): String {
        return "/usedapplet"
    }
}
