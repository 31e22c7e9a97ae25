/*
 * Drives recorderManager through start, pause, resume and stop, with recording fed by
 * Robolectric's shadow AudioRecord. Results are checked three ways: the call's return text, the
 * onStop event the applet receives, and the WAV file left in the applet's temp dir.
 */
package com.syvonix.mop.plugins

import android.Manifest
import android.app.AlertDialog
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordManagerPluginTest {

    @Test
    fun startPauseResumeStopWritesTheFileAndTellsTheApplet() {
        val run = AppletRun()
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each read reports up to 160 bytes after a 5 ms pause, so recording fills the file at a
        // steady pace in real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(5)
                return size.coerceAtMost(160)
            }
        })
        // Returns the payload of the last evaluated JavaScript only when it is an
        // onRecorderManager event. The JSON lies between the first and the last comma.
        fun lastEvent() = run.lastJs.takeIf { it.startsWith("ServiceJSBridge.subscribeHandler('onRecorderManager',") }
            ?.let { JSONObject(it.substringAfter(",").substringBeforeLast(",")) }

        run.call("recorderManager", """{"method":"start","data":{"format":"wav","numberOfChannels":1}}""")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run.idle()
        // Real-time sleeps let the recording thread read data before pause and before stop.
        Thread.sleep(100)
        assertEquals("""{"errMsg":"recorderManager:ok"}""", run.call("recorderManager", """{"method":"pause"}"""))
        assertEquals("""{"errMsg":"recorderManager:ok"}""", run.call("recorderManager", """{"method":"resume"}"""))
        Thread.sleep(100)
        assertEquals("""{"errMsg":"recorderManager:ok"}""", run.call("recorderManager", """{"method":"stop"}"""))
        var stop: JSONObject? = null
        // Polls up to 100 times at 20 ms, about 2 s, idling the looper each time until an onStop
        // event is evaluated.
        repeat(100) { if (stop == null) { Thread.sleep(20); run.idle(); stop = lastEvent()?.takeIf { it.getString("method") == "onStop" } } }
        val data = stop!!.getJSONObject("data")
        val dir = AppletTempDirProvider.createByAppConfig(run.activity, run.activity.mAppConfig).getDirForWrite()
        val file = File(dir, data.getString("tempFilePath").removePrefix("finfile://"))
        assertTrue(file.name, file.name.startsWith("tmp_record_") && file.name.endsWith(".wav"))
        assertEquals(file.length(), data.getLong("fileSize"))
        // The file starts with the RIFF tag of a WAV header.
        assertEquals("RIFF", String(file.readBytes().copyOf(4)))
        // Duration is the audio bytes after the 44-byte header, in ms, at 16000 bytes per second.
        // For example, a 16,044-byte file gives 1000.
        assertEquals((file.length() - 44) * 1000 / 16000, data.getLong("duration"))
        // A second stop after recording has ended is refused with this message.
        assertEquals("""{"errMsg":"audio is stop, don't stop record again"}""", run.call("recorderManager", """{"method":"stop"}"""))
    }
}
