/*
 * Turns accelerometer and magnetic field readings into a compass heading. register subscribes this
 * one listener to both sensors. Each event from either sensor updates that sensor's stored vector,
 * and the heading is then recomputed from the latest pair. The heading goes, with the last
 * accuracy label, to the single CompassListener. pause, resume and release follow the paused-flag
 * rule: only a sensor that has a listener comes back on resume.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * 指南针
 */
class CompassSensor(private val activity: Activity) : SensorEventListener {
    private var sensorManager: SensorManager? =
        activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    private var enabled: Boolean = false
    private var listener: CompassListener? = null
    private var paused = false
    interface CompassListener {
        fun onCompassChanged(direction: Double, accuracy: String)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun pause() {
        sensorManager?.unregisterListener(this)
        // Only a started sensor, one with a listener, is registered again on resume.
        paused = listener != null
    }

    fun resume() {
        if (paused) {
            register()
        }
    }

    fun register() {
        sensorManager?.let {
            // Unregisters first so that repeated register calls do not add duplicate
            // registrations.
            it.unregisterListener(this)
            it.registerListener(
                this, it.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER
                ), SensorManager.SENSOR_DELAY_NORMAL
            )
            it.registerListener(
                this, it.getDefaultSensor(
                    Sensor.TYPE_MAGNETIC_FIELD
                ), SensorManager.SENSOR_DELAY_NORMAL
            )
        }
        paused = false
    }

    fun release() {
        listener = null
        pause()
    }


    /**
     * Latest readings from each sensor; each starts as a zero vector until that sensor reports.
     */
    private var gravity: FloatArray = FloatArray(3)
    private var geomagnetic: FloatArray = FloatArray(3)
    /**
     * Set only by onAccuracyChanged, and holds the label from the most recent change reported by
     * either sensor.
     */
    private var accuracy: String = ""
    override fun onAccuracyChanged(sensor: Sensor, status: Int) {
        when (status) {
            SensorManager.SENSOR_STATUS_NO_CONTACT -> {
                accuracy = "no-contact"
            }
            SensorManager.SENSOR_STATUS_UNRELIABLE -> {
                accuracy = "unreliable"
            }
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> {
                accuracy = "low"
            }
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> {
                accuracy = "medium"
            }
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> {
                accuracy = "high"
            }
            else -> {
                // Any other status code is reported as "unknow".
                accuracy = "unknow"
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!enabled) {
            return
        }

        when {
            event.sensor.type == Sensor.TYPE_ACCELEROMETER -> {
                // Copied so the stored vector does not share the event's array.
                gravity = event.values.clone()
            }
            event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD -> {
                geomagnetic = event.values.clone()
            }
        }

        val rotationMatrix = FloatArray(9)
        val orientation = FloatArray(3)

        SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // getOrientation gives the azimuth in the range -π to π, and negative values are shifted
        // by 2π. For example, -π/2 becomes 3π/2 and is reported as 270 degrees.
        val azimuth = normalizeRadians(orientation[0].toDouble())
        val degrees = Math.toDegrees(azimuth)
        listener?.onCompassChanged(degrees, accuracy)
    }

    private fun normalizeRadians(rads: Double): Double {
        return if (rads >= 0) rads else 2 * Math.PI + rads
    }

    fun isAvailable(): Boolean {
        return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
    }

    fun setListener(listener: CompassListener) {
        this.listener = listener
    }
}
