/*
 * Wraps the accelerometer behind start, pause, resume and release, and forwards scaled x, y and z
 * values to a single AccelerometerListener. pause sets paused only when a listener exists, and
 * registerSensor clears it. As a result, resume re-registers only a sensor that was started and
 * then paused. release clears the listener before pausing, so a released sensor stays off.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class AccelerometerSensor(private val activity: Activity) : SensorEventListener {
    private var sensorManager: SensorManager? =
        activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    /**
     * Starts as false: events still arrive but are dropped until setEnabled(true).
     */
    private var enabled: Boolean = false
    private var sensorDelay = SensorManager.SENSOR_DELAY_NORMAL
    private var paused = false
    private var listener: AccelerometerListener? = null

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun resume() {
        if (paused) {
            registerSensor()
        }
    }

    fun release() {
        listener = null
        pause()
    }

    interface AccelerometerListener {
        fun onAccelerometerChanged(x: Float, y: Float, z: Float)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!enabled) {
            return
        }
        // If values is missing or has fewer than three entries, the missing axis reads as 0.
        val x = event.values?.getOrElse(0) { 0F } ?: 0F
        val y = event.values?.getOrElse(1) { 0F } ?: 0F
        val z = event.values?.getOrElse(2) { 0F } ?: 0F
        // Each axis is divided by 10, so 9.8 becomes 0.98.
        listener?.onAccelerometerChanged(x / 10F, y / 10F, z / 10F)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }

    fun isAvailable(): Boolean {
        return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
    }

    fun start(type: String) {
        setSensorDelay(type)
        registerSensor()
    }

    fun setListener(listener: AccelerometerListener) {
        this.listener = listener
    }

    fun pause() {
        sensorManager?.unregisterListener(this)
        // Only a started sensor, one with a listener, is registered again on resume.
        paused = listener != null
    }

    private fun setSensorDelay(type: String) {
        // Any other string, including an empty one, uses SENSOR_DELAY_NORMAL, the same as
        // "normal".
        sensorDelay = when (type) {
            "game" -> {
                SensorManager.SENSOR_DELAY_GAME
            }
            "ui" -> {
                SensorManager.SENSOR_DELAY_UI
            }
            "normal" -> {
                SensorManager.SENSOR_DELAY_NORMAL
            }
            else -> {
                SensorManager.SENSOR_DELAY_NORMAL
            }
        }
    }

    private fun registerSensor() {
        // Unregistering first keeps repeated start or resume calls from registering this listener
        // twice.
        sensorManager?.unregisterListener(this)
        sensorManager?.registerListener(
            this,
            sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            sensorDelay
        )
        paused = false
    }


}
