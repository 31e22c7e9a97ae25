/*
 * Exposes startCompass, stopCompass and enableCompass to applets on top of a lazily built
 * CompassSensor. Each heading is pushed as an onCompassChange event, with direction in degrees and
 * an accuracy label, through FinAppHomeActivity.subscribeHandler. The lifecycle hooks act only
 * once the sensor exists, pausing it and registering it again along with the activity. Events flow
 * only after start has registered both sensors and enableCompass has passed true.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class CompassApi(
    val activity: Activity
) : BaseApi(activity) {

    companion object {
        private const val START_COMPASS = "startCompass"
        private const val STOP_COMPASS = "stopCompass"
        private const val ENABLE_COMPASS = "enableCompass"
        private const val ON_COMPASS_CHANGE = "onCompassChange"
    }

    /**
     * Held as a Lazy object so that onPause, onResume and onDestroy can test isInitialized without
     * creating the sensor.
     */
    private val compassHandler = lazy {
        CompassSensor(activity)
    }

    private fun getCompassSensor(): CompassSensor {
        return compassHandler.value
    }

    override fun apis(): Array<String> {
        return arrayOf(START_COMPASS, STOP_COMPASS, ENABLE_COMPASS)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("InnerApi", "event: $event")
        when (event) {
            START_COMPASS -> startCompass(callback)
            STOP_COMPASS -> stopCompass(callback)
            ENABLE_COMPASS -> enableCompass(param, callback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (compassHandler.isInitialized()) {
            getCompassSensor().release()
        }
    }

    override fun onPause() {
        super.onPause()
        if (compassHandler.isInitialized()) {
            getCompassSensor().pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (compassHandler.isInitialized()) {
            getCompassSensor().resume()
        }
    }

    private fun startCompass(callback: ICallback) {
        // Fails when the device lacks either an accelerometer or a magnetic field sensor.
        if (getCompassSensor().isAvailable()) {
            getCompassSensor().register()
            subscribeCompass()
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    private fun stopCompass(callback: ICallback) {
        // Clears the listener and unregisters, so a later onResume leaves the compass off and a
        // fresh startCompass is needed.
        getCompassSensor().release()
        callback.onSuccess(null)
    }

    private fun enableCompass(param: JSONObject, callback: ICallback) {
        // A missing enable key reads as false and turns events off.
        getCompassSensor().setEnabled(param.optBoolean("enable"))
        callback.onSuccess(null)
    }

    /**
     * 订阅指南针
     */
    private fun subscribeCompass() {
        // Each start replaces any earlier listener.
        getCompassSensor().setListener(object : CompassSensor.CompassListener {
            override fun onCompassChanged(direction: Double, accuracy: String) {
                val jsonObject = JSONObject()
                jsonObject.put("direction", direction)
                jsonObject.put("accuracy", accuracy)
                val context = context as FinAppHomeActivity
                context.subscribeHandler(ON_COMPASS_CHANGE, jsonObject.toString(), 0, null)
            }
        })
    }
}
