/*
 * Tests the getLocation call from an AppletRun applet against Robolectric's shadow
 * LocationManager. Both location permissions are granted up front. The applet's own scope dialog
 * must still be accepted before a fix is used. Answers come back as the last evaluated JavaScript.
 */
package com.syvonix.mop.plugins

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.syvonix.lib.applet.api.AppletRun
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LocationPluginTest {

    private fun start(): Pair<AppletRun, LocationManager> {
        val run = AppletRun()
        // The system permissions are granted here, so the only prompt left is the applet's scope
        // dialog.
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        return run to run.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private fun allowScope(run: AppletRun) {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run.idle()
    }

    @Test
    fun oneNetworkFixIsAnsweredInTheAskedCoordinates() {
        val (run, manager) = start()
        // The call returns no answer at once; the result arrives later through a callback.
        assertNull(run.call("getLocation", """{"type":"gcj02"}"""))
        allowScope(run)
        // A network fix in the usual Android WGS84 coordinates. Asking for gcj02 shifts it: 39.9
        // becomes about 39.9014 and 116.4 about 116.4062, checked to within 0.001.
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 39.9; longitude = 116.4; accuracy = 20f; time = System.currentTimeMillis()
        })
        run.idle()
        // The callback text is handlerName(id,json). The JSON lies between the first comma and the
        // last closing parenthesis.
        val answer = JSONObject(run.lastJs.substringAfter(",").substringBeforeLast(")"))
        assertEquals("gcj02", answer.getString("type"))
        assertEquals(39.9014, answer.getDouble("latitude"), 1e-3)
        assertEquals(116.4062, answer.getDouble("longitude"), 1e-3)
        // The fix's accuracy of 20 m is passed through unchanged as horizontalAccuracy.
        assertEquals(20.0, answer.getDouble("horizontalAccuracy"), 0.0)
        assertEquals("getLocation:ok", answer.getString("errMsg"))
    }

    @Test
    fun noFixWithLocationOffGivesTheHintAfterTheTimeout() {
        val (run, manager) = start()
        // With location services off, no fix ever arrives.
        shadowOf(manager).setLocationEnabled(false)
        assertNull(run.call("getLocation"))
        allowScope(run)
        // Advances 25 s of looper time, past the plugin's wait for a fix.
        run.idleFor(25000)
        val hint = run.activity.getString(R.string.fin_mop_plugins_open_location_service_tip)
        // Callback id 1 fails with the string resource that asks the user to turn location on.
        assertEquals("""ServiceJSBridge.invokeCallbackHandler(1,{"errMsg":"getLocation:fail $hint"})""", run.lastJs)
    }
}
