package com.syvonix.lib.applet.rest.model

/**
 * Asks for one version (sequence) of a review applet.
 */
class AppletInfoVersionReq(
    val appId: String,
    val sequence: Int,
    val userId: String?
) : SignedRequest()
