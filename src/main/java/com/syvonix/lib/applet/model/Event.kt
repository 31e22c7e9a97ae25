package com.syvonix.lib.applet.model

/**
 * One call from an applet's JavaScript: the API name, its JSON parameters and the id its answer
 * goes back under.
 */
data class Event(val name: String?, val params: String?, val callbackId: String? = null)
