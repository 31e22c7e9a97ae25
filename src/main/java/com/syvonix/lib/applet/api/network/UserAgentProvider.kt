/*
 * Returns the User-Agent stored on the applet environment, or an empty string when none is set
 * yet.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.main.FinAppEnv

/**
 * The User-Agent of the applet's network calls: its web view's, once one was made.
 */
object UserAgentProvider {
    fun getUserAgent(): String = FinAppEnv.userAgent.orEmpty()
}
