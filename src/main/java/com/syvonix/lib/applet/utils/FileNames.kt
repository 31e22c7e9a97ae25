package com.syvonix.lib.applet.utils

/**
 * This text as a safe file name: every character other than letters, digits, "." and "-" becomes
 * "_", e.g. "https://a.b/c" gives "https___a.b_c".
 */
fun String.toFileName(): String = replace(Regex("[^A-Za-z0-9.\\-]"), "_")
