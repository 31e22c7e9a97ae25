package com.syvonix.lib.applet.rest.model

/**
 * One package of a multi-package applet: the main package is named "__APP__", a subpackage has a
 * root and may be independent; the archive is a zip (fileMd5) or an ftpkg (ftpkgSha256).
 */
data class Package(
    val name: String? = null,
    val root: String? = null,
    val pages: List<String>? = null,
    val independent: Boolean? = null,
    val filename: String? = null,
    val fileMd5: String? = null,
    val ftpkgUrl: String? = null,
    val ftpkgSha256: String? = null,
    val password: String? = null
)
