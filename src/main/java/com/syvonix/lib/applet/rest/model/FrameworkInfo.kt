package com.syvonix.lib.applet.rest.model

/**
 * The framework release to install: its version, zip link and md5, or an ftpkg link and sha256;
 * password is set when a local handler supplies the zip's key.
 */
data class FrameworkInfo(
    val version: String = "",
    val downUrl: String = "",
    val downMd5: String = "",
    val ftpkgUrl: String? = null,
    val ftpkgSha256: String? = null,
    val sequence: Int = 0,
    var password: String? = null
)
