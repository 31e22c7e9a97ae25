package com.syvonix.lib.applet.utils

/** This absolute path as a "file://" URL. */
fun String.toFileUrl(): String = "file://$this"
