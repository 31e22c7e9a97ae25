/*
 * Joins event and params with "#"; "tap" with null params gives "tap#null".
 */
package com.syvonix.lib.applet.modules.event

/**
 * The id of a subscription: one per event and parameters, so subscribing again replaces it.
 */
object EventIdGenerator {
    fun generateId(event: String, params: String?): String = "$event#$params"
}
