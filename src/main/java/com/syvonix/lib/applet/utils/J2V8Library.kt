package com.syvonix.lib.applet.utils

/**
 * The J2V8 native library, installed with the app.
 */
object J2V8Library {

    /** Its file name on this platform: "libj2v8.so" on Android. */
    @JvmStatic
    fun soName(): String = System.mapLibraryName("j2v8")
}
