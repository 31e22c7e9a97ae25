/*
 * Creates one main-looper Handler when the object is first used; all four functions return that
 * same instance.
 */
package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

/**
 * The library's one Handler on the main thread, under each name its callers use.
 */
object AppHandler {

    /**
     * Work posted from any thread runs on the main thread.
     */
    @JvmField
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun get(): Handler = mainHandler

    @JvmStatic
    fun getHandler(): Handler = mainHandler

    @JvmStatic
    fun getMainHandler(): Handler = mainHandler

    @JvmStatic
    fun mainHandler(): Handler = mainHandler
}
