package com.syvonix.lib.applet.sdk.model

/**
 * The framework a host handler offers: its version and the plain zip's link and md5, or the ftpkg
 * link and SHA-256. An empty downMd5 skips the md5 check.
 */
data class FetchFrameworkInfo(
    val version: String,
    val downUrl: String,
    val downMd5: String,
    val ftpkgUrl: String?,
    val ftpkgSha256: String?
)
