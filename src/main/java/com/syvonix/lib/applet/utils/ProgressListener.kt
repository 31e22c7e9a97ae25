/*
 * Receives running byte counts from the progress request and response bodies.
 */
package com.syvonix.lib.applet.utils

/**
 * Told of the bytes of a body sent or read so far; done comes with the last call.
 */
interface ProgressListener {
    fun onProgress(bytesWritten: Long, totalBytes: Long, done: Boolean)
}
