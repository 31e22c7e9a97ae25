/*
 * Wraps an OkHttpClient so that every response body reports download progress as it is read. A
 * network interceptor swaps each body for ProgressResponseBody, which counts the bytes passing
 * through a ForwardingSource.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

/**
 * This client with every response body telling [listener] of the bytes read of it.
 */
fun OkHttpClient.addProgressListener(listener: ProgressListener): OkHttpClient =
    newBuilder().addNetworkInterceptor { chain ->
        val response = chain.proceed(chain.request())
        response.newBuilder().body(ProgressResponseBody(response.body()!!, listener)).build()
    }.build()

private class ProgressResponseBody(private val body: ResponseBody, private val listener: ProgressListener) : ResponseBody() {

    // Made lazily, so the underlying source is wrapped once and every source() call returns the
    // same counting buffer.
    private val source: BufferedSource by lazy {
        Okio.buffer(object : ForwardingSource(body.source()) {
            private var read = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val count = super.read(sink, byteCount)
                // A return of -1 marks the end and is not added. That call still reports, with
                // done true. totalBytes is -1 when the server sent no length.
                if (count != -1L) read += count
                listener.onProgress(read, body.contentLength(), count == -1L)
                return count
            }
        })
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun source(): BufferedSource = source
}
