package com.syvonix.lib.applet.sdk.model

import com.syvonix.lib.applet.rest.model.Package

/**
 * The applet a host handler serves: its id, name, version and framework, and its archive's md5 or
 * its packages.
 */
data class FetchAppletInfo(
    val appId: String,
    val name: String?,
    val icon: String?,
    val version: String?,
    val sequence: Int,
    val frameworkVersion: String?,
    val fileMd5: String?,
    val packages: List<Package>? = null
)
