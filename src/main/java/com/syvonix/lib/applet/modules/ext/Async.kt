/*
 * Runs work on a shared cached thread pool, or on the main thread through AppHandler's main
 * handler. runOnUiThread never posts when already on the main thread, so block then finishes
 * before the call returns.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.os.Looper
import com.syvonix.lib.applet.utils.AppHandler
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Threads for background work; more are started while all are busy. */
private val asyncExecutor: ExecutorService = Executors.newCachedThreadPool()

/**
 * Runs block on a background thread.
 */
fun runAsync(block: () -> Unit) {
    asyncExecutor.execute(block)
}

/**
 * Runs block on the main thread: at once when called there, else posted.
 */
fun Context.runOnUiThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        AppHandler.mainHandler.post(block)
    }
}
