/*
 * Holds one applet event: app id, event name and timestamp.
 */
package com.syvonix.lib.applet.main.event

data class AppletEvent(
    val appId: String,
    val name: String,
    val timestamp: Long
)
