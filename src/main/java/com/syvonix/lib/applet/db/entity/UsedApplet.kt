package com.syvonix.lib.applet.db.entity

/**
 * How often and when an applet was last used, per user. Kept by UsedAppletStore.
 */
data class UsedApplet(
    val id: String?,
    val timeLastUsed: Long?,
    val numberUsed: Int?,
    val userId: String?
)
