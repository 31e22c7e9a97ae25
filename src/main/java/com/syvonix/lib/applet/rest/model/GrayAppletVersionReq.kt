package com.syvonix.lib.applet.rest.model

/**
 * Asks for the applet version that the gray-release rules give for this host.
 */
class GrayAppletVersionReq(
    val appId: String,
    val configs: List<GrayAppletVersionConfig>,
    val exp: Exp
) : SignedRequest()

/**
 * The extensions sent with a gray request; none are set today.
 */
class Exp
