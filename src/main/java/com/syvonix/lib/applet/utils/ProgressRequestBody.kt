/*
 * Wraps a request body so uploads report progress: writeTo passes the body's bytes through a
 * counting ForwardingSink, buffered ahead of the real sink.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Buffer

/**
 * A request body that tells [listener] of the bytes written of [body].
 */
class ProgressRequestBody(private val body: RequestBody, private val listener: ProgressListener) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // Read once, so every callback compares with the same total; done becomes true when the
        // count reaches it.
        val total = contentLength()
        val counting = Okio.buffer(object : ForwardingSink(sink) {
            private var written = 0L

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                listener.onProgress(written, total, written == total)
            }
        })
        body.writeTo(counting)
        // Bytes can still sit in the buffer after writeTo, so flushing passes them through the
        // counter and on to sink.
        counting.flush()
    }
}
