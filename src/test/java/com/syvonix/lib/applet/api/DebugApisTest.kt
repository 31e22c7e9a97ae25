package com.syvonix.lib.applet.api

import android.os.Looper
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DebugApisTest {

    private fun AppletRun.startedCode() = shadowOf(app).nextStartedActivity
        ?.let { JSONObject(it.getStringExtra(FinAppHomeActivity.EXTRA_APP_INFO)!!) }
        ?.let { it.getString("appType") to it.getString("codeId") }

    @Test
    fun remoteDebugStartsFromTheQrCodeNowOrAfterTheNextResume() {
        val run = AppletRun()
        assertNull(run.call("startRemoteDebugMiniProgram", """{"qrCode":"q1"}"""))
        assertEquals("remoteDebug" to "q1", run.startedCode())
        run.controller.pause()
        run.call("startRemoteDebugMiniProgram", """{"qrCode":"q2"}""")
        run.controller.resume()
        run.idle()
        assertNull(run.startedCode())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("remoteDebug" to "q2", run.startedCode())
        assertEquals("""{"errMsg":"startRemoteDebugMiniProgram:fail"}""", run.call("startRemoteDebugMiniProgram"))
    }
}
