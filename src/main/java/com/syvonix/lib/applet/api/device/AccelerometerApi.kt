/*
 * Exposes startAccelerometer, stopAccelerometer and enableAccelerometer to applets on top of a
 * lazily built AccelerometerSensor. Readings are pushed back as onAccelerometerChange events
 * through FinAppHomeActivity.subscribeHandler. Only the three calls create the sensor; the pause,
 * resume and destroy hooks check isInitialized first, so they never build it. Readings flow only
 * after start has registered the sensor and enable has passed true, because the sensor drops
 * events while it is disabled.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class AccelerometerApi(
    val activity: Activity
) : BaseApi(activity) {

    companion object {
        private const val START_ACCELEROMETER = "startAccelerometer"
        private const val STOP_ACCELEROMETER = "stopAccelerometer"
        private const val ENABLE_ACCELEROMETER = "enableAccelerometer"
        private const val ON_ACCELEROMETER_CHANGE = "onAccelerometerChange"
    }

    /**
     * Kept as a Lazy object rather than a by-lazy property, so the lifecycle hooks can ask
     * isInitialized.
     */
    private val accelerometerHandler = lazy {
        AccelerometerSensor(activity)
    }

    private fun getAccelerometerSensor(): AccelerometerSensor {
        return accelerometerHandler.value
    }

    override fun apis(): Array<String> {
        return arrayOf(START_ACCELEROMETER, STOP_ACCELEROMETER, ENABLE_ACCELEROMETER)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("InnerApi", "event: $event")
        when (event) {
            START_ACCELEROMETER -> startAccelerometer(param, callback)
            STOP_ACCELEROMETER -> stopAccelerometer(callback)
            ENABLE_ACCELEROMETER -> enableAccelerometer(param, callback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (accelerometerHandler.isInitialized()) {
            getAccelerometerSensor().release()
        }
    }

    override fun onPause() {
        super.onPause()
        if (accelerometerHandler.isInitialized()) {
            getAccelerometerSensor().pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (accelerometerHandler.isInitialized()) {
            getAccelerometerSensor().resume()
        }
    }


    private fun startAccelerometer(param: JSONObject, callback: ICallback) {
        if (getAccelerometerSensor().isAvailable()) {
            // interval is mapped to a sensor delay. A missing key becomes an empty string and
            // falls back to the normal rate.
            getAccelerometerSensor().start(param.optString("interval"))
            // Each start installs a fresh listener, replacing any earlier one.
            pushAccelerometerData()
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    private fun stopAccelerometer(callback: ICallback) {
        // release drops the listener as well as unregistering, so the next onResume does not
        // register the sensor again.
        getAccelerometerSensor().release()
        callback.onSuccess(null)
    }

    private fun enableAccelerometer(param: JSONObject, callback: ICallback) {
        getAccelerometerSensor().setEnabled(param.optBoolean("enable"))
        callback.onSuccess(null)
    }

    private fun pushAccelerometerData() {
        getAccelerometerSensor().setListener(object : AccelerometerSensor.AccelerometerListener {
            override fun onAccelerometerChanged(x: Float, y: Float, z: Float) {
                val jsonObject = JSONObject()
                // Each axis is negated here after the sensor has already divided it by 10, so a
                // raw z reading of 9.8 arrives as -0.98.
                jsonObject.put("x", -x)
                jsonObject.put("y", -y)
                jsonObject.put("z", -z)
                val context = context as FinAppHomeActivity
                context.subscribeHandler(ON_ACCELEROMETER_CHANGE, jsonObject.toString(), 0, null)
            }
        })
    }
}
