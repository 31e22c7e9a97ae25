/*
 * Accumulates recorder frames in one in-memory buffer and flushes it to the applet,
 * Base64-encoded, whenever it holds at least frameSize bytes or the last frame arrives; start and
 * release only empty the buffer.
 */
package com.syvonix.mop.plugins.apis.media

import android.util.Base64
import com.google.gson.JsonObject
import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.io.ByteArrayOutputStream

/**
 * Gathers the recorder's frames and sends them to the applet as "onFrameRecorded" once a frame of
 * the asked size is full, or with the last frame.
 */
class AudioFrameManager(private val activity: FinAppHomeActivity) {

    private val buffer = ByteArrayOutputStream()

    fun start() = buffer.reset()

    fun write(frame: ByteArray?, frameSize: Long, isLast: Boolean) {
        frame?.let { buffer.write(it) }
        // Example: with frameSize 4096 and 1500-byte frames, the first two calls return early and
        // the third flushes all 4500 bytes; a frameSize of 0 or less flushes on every call.
        if (buffer.size() < frameSize && !isLast) return
        val data = JsonObject()
        data.addProperty("frameBuffer", Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP))
        data.addProperty("isLastFrame", isLast)
        buffer.reset()
        val response = JsonObject()
        response.addProperty("method", "onFrameRecorded")
        response.add("data", data)
        activity.subscribeHandler("onRecorderManager", response.toString(), 0, null)
    }

    fun release() = buffer.reset()
}
