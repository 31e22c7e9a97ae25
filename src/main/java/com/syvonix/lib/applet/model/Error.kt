package com.syvonix.lib.applet.model

/**
 * A launch or page failure: its code, title and message, as the presenters show them.
 */
data class Error(val errCode: Int, val title: String, val message: String)
