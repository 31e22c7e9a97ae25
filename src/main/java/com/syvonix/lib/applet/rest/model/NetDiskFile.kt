package com.syvonix.lib.applet.rest.model

/**
 * A file stored on the applet server's net disk, at [path] relative to its root.
 */
data class NetDiskFile(val path: String?)
