/*
 * Turns a file into one-line Base64 and reads an image type off a path's extension.
 */
package com.syvonix.lib.applet.modules.ext

import android.util.Base64
import java.io.File

/**
 * The file's bytes in Base64 without line breaks, or null when it cannot be read.
 */
fun File.toBase64(): String? {
    return try {
        Base64.encodeToString(readBytes(), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }
}

/**
 * The image type a path or URL names by its extension, lower-case ("a/b.PNG?x=1" gives "png"), or
 * null when it has none.
 */
fun String.imageType(): String? {
    // The query goes first, then the folders, so a dot in a folder name is never taken: "a.b/c"
    // gives null.
    val name = substringBefore('?').substringAfterLast('/')
    return name.substringAfterLast('.', "").lowercase().ifEmpty { null }
}
