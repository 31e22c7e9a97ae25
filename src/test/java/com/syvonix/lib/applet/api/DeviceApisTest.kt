/*
 * Tests the sensor, accessibility and memory APIs through AppletRun. Each test starts or enables a
 * listener by an API call, feeds in Robolectric sensor events or system callbacks, and reads the
 * subscribeHandler script pushed to the service. The stop calls must leave no sensor listener
 * behind, even after a pause and resume.
 */
package com.syvonix.lib.applet.api

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentCallbacks2
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.accessibility.AccessibilityManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DeviceApisTest {

    /**
     * Registers one Robolectric sensor per type and returns them with the manager's shadow, so
     * events can be sent to whatever listeners the APIs registered.
     */
    private fun sensors(run: AppletRun, vararg types: Int) =
        (run.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).let { sm ->
            types.map { ShadowSensor.newInstance(it).also { s -> shadowOf(sm).addSensor(s) } } to shadowOf(sm)
        }

    @Test
    fun accelerometerPushesNegatedTenthsOnceEnabled() {
        val run = AppletRun()
        val (sensor, manager) = sensors(run, Sensor.TYPE_ACCELEROMETER)
        assertEquals("""{"errMsg":"startAccelerometer:ok"}""", run.call("startAccelerometer", """{"interval":"game"}"""))
        assertEquals("""{"errMsg":"enableAccelerometer:ok"}""", run.call("enableAccelerometer", """{"enable":true}"""))
        // Only z is checked: 9.81 is pushed as -0.981, that is, negated and divided by ten.
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor[0], floatArrayOf(1f, 2f, 9.81f)).setTimestamp(1).build())
        run.idle()
        val js = run.lastJs
        assertTrue(js, js.startsWith("ServiceJSBridge.subscribeHandler('onAccelerometerChange',"))
        // The payload is the text between the first and last commas of the subscribeHandler call.
        assertEquals(-0.981, JSONObject(js.substringAfter(",").substringBeforeLast(",")).getDouble("z"), 1e-4)
        assertEquals("""{"errMsg":"stopAccelerometer:ok"}""", run.call("stopAccelerometer"))
        assertTrue(manager.listeners.isEmpty())
        // A pause and resume must not register the listener again after a stop.
        run.controller.pause().resume()
        assertTrue(manager.listeners.isEmpty())
    }

    @Test
    fun compassPushesDirectionFromBothSensors() {
        val run = AppletRun()
        val (sensor, manager) = sensors(run, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        assertEquals("""{"errMsg":"startCompass:ok"}""", run.call("startCompass"))
        assertEquals("""{"errMsg":"enableCompass:ok"}""", run.call("enableCompass", """{"enable":true}"""))
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor[0], floatArrayOf(0f, 0f, 9.81f)).setTimestamp(1).build())
        // Both an accelerometer reading and a magnetic reading are sent, because the direction is
        // derived from the two.
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor[1], floatArrayOf(0f, 30f, -40f)).setTimestamp(2).build())
        run.idle()
        val js = run.lastJs
        assertTrue(js, js.startsWith("ServiceJSBridge.subscribeHandler('onCompassChange',"))
        val direction = JSONObject(js.substringAfter(",").substringBeforeLast(",")).getDouble("direction")
        // Only the range is checked: any heading from 0 up to, but not including, 360.
        assertTrue("$direction", direction >= 0 && direction < 360)
        assertEquals("""{"errMsg":"stopCompass:ok"}""", run.call("stopCompass"))
        run.controller.pause().resume()
        assertTrue(manager.listeners.isEmpty())
    }

    @Test
    fun accessibilityIsOpenOnlyWithTouchExplorationAndSpokenFeedback() {
        val run = AppletRun()
        assertEquals("""{"open":false,"errMsg":"checkIsOpenAccessibility:ok"}""", run.call("checkIsOpenAccessibility"))
        shadowOf(run.app.getSystemService(AccessibilityManager::class.java)).apply {
            setEnabled(true)
            setTouchExplorationEnabled(true)
            setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply { feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN }))
        }
        // With the manager enabled, touch exploration on and a spoken-feedback service listed, the
        // answer turns true.
        assertEquals("""{"open":true,"errMsg":"checkIsOpenAccessibility:ok"}""", run.call("checkIsOpenAccessibility"))
    }

    @Test
    fun memoryWarningReportsTheCollapsedLevelUntilDisabled() {
        val run = AppletRun()
        assertEquals("""{"errMsg":"onMemoryWarning:ok"}""", run.call("onMemoryWarning", """{"enable":true}"""))
        run.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        run.idle()
        // TRIM_MEMORY_UI_HIDDEN is reported with level 15.
        assertEquals("ServiceJSBridge.subscribeHandler('onMemoryWarningCallback',{\"level\":15},0)", run.lastJs)
        run.call("onMemoryWarning", """{"enable":false}""")
        run.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        run.idle()
        // Once the warning is disabled nothing is pushed, so the last script is still the disable
        // call's callback.
        assertTrue(run.lastJs.startsWith("ServiceJSBridge.invokeCallbackHandler("))
    }

    @Test
    fun unknownEventFailsNotSupported() {
        // Any unknown API name answers with a not-supported failure.
        assertEquals("""{"errMsg":"noSuchApi:fail not supported"}""", AppletRun().call("noSuchApi"))
    }
}
