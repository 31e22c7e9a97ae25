package com.syvonix.lib.applet.model

/**
 * What was last unzipped for an applet, kept beside its sources so that a later sync can tell
 * whether the archive must be unzipped again. Also the record of a stream-loaded package, whose
 * appFtpkgSha256 is the hash of the stored package.
 */
data class FinAppUnzippedInfo(
    val appId: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String,
    val appFtpkgSha256: String?,
    val isSubpackagesLoad: Boolean
)
