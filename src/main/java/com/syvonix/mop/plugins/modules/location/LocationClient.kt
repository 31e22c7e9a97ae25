/*
 * Requests Android fixes from the network provider and, in high-accuracy or continuous mode, from
 * the GPS provider, and feeds them all through one listener. The listener keeps the best fix so
 * far in lastLocation and fills in missing GPS-only fields on it. Continuous mode reports
 * lastLocation on every fix. Single mode stops and reports once its end condition is met, or after
 * 25 seconds falls back to lastLocation or to the providers' last known positions. Every reported
 * fix is converted from WGS84 to the requested coordinate type, and stopLocation releases both
 * provider updates and the pending timeout.
 */
package com.syvonix.mop.plugins.modules.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.Coordinate
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.mop.plugins.R
import java.util.Locale

/**
 * 使用系统自带的LocationManager定位库
 */
class LocationClient(
    private val context: Context,
    singleUpdate: Boolean,
    useCache: Boolean,
    highAccuracy: Boolean,
    type: CoordType? /* 坐标系 */,
    callback: LocationCallback
) : AbstractLocationClient(singleUpdate, useCache, highAccuracy, type, callback) {

    companion object {
        private const val TAG = "LocationClient"
    }

    /**
     * Resolved on first use; it is null when the system service is missing or is not a
     * LocationManager, and startLocation turns that into a failure.
     */
    private val locationManager: LocationManager? by lazy {
        val service = context.getSystemService(Context.LOCATION_SERVICE)
        if (service is LocationManager) service else null
    }

    /**
     * Reset at each start and replaced only by a fix that LocationUtils.isBetterLocation ranks
     * above it, so it is non-null once the first fix arrives.
     */
    private var lastLocation: Location? = null /* 缓存上次定位结果 */

    private val handler = Handler()
    /**
     * Posted only for single updates and only after startLocation has found a manager, so the !!
     * on locationManager holds here; stopLocation runs first so that a late fix cannot report a
     * second result.
     */
    private val timeoutRunnable = object : Runnable {
        override fun run() {
            stopLocation()
            if (lastLocation != null) {
                FLog.d(TAG, "定位超时，取最优结果返回")
                callback.onLocationResult(toModelLocation(lastLocation!!))
            } else {
                FLog.d(TAG, "定位超时，从LastKnownLocation取结果")
                callbackLastKnownLocation(locationManager!!)
            }
        }
    }

    private val locationListener = object : LocationListener {

        override fun onLocationChanged(location: Location?) {
            val verticalAccuracyText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                StringBuilder().append(", verticalAccuracyMeters:")
                    .append(location?.verticalAccuracyMeters).toString()
            else ""
            FLog.d(
                TAG,
                StringBuilder().append("locationResult: provider:").append(location?.provider)
                    .append(", latitude:").append(location?.latitude)
                    .append(", longitude:").append(location?.longitude)
                    .append(", accuracy:").append(location?.accuracy)
                    .append(", altitude:").append(location?.altitude)
                    .append(", speed:").append(location?.speed)
                    .append(verticalAccuracyText)
                    .toString()
            )
            // Null fixes are logged but otherwise ignored.
            location?.let {
                // 准备缓存本次定位结果
                if (LocationUtils.isBetterLocation(it, lastLocation)) {
                    lastLocation = it
                }
                // Runs when a GPS fix was not kept over a non-GPS fix. For example, a 40 m GPS fix
                // arriving after a 20 m network fix is less accurate and from another provider, so
                // it is not kept, yet the network fix takes its altitude and speed. The kept
                // Location object is changed in place.
                if (it.provider == LocationManager.GPS_PROVIDER /* location是最新定位的 */
                    && lastLocation?.provider != LocationManager.GPS_PROVIDER  /* lastLocation可能是之前的网络定位 */
                ) {
                    // 用GPS结果补全lastLocation的字段
                    lastLocation?.let { last ->
                        if (it.hasAltitude()) {
                            last.altitude = it.altitude
                        }
                        if (it.hasSpeed()) {
                            last.speed = it.speed
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && it.hasVerticalAccuracy()) {
                            last.verticalAccuracyMeters = it.verticalAccuracyMeters
                        }
                    }
                }

                // The !! holds because the block above leaves lastLocation non-null for any
                // non-null fix.
                if (!singleUpdate) {
                    callback.onLocationResult(toModelLocation(lastLocation!!)) // 连续定位以lastLocation为准
                } else {
                    // 单次定位
                    if (highAccuracy && locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                        // 高精度模式定位，终止条件为获取到GPS定位，或者超时
                        if (it.provider == LocationManager.GPS_PROVIDER && it.hasAccuracy() && it.accuracy < 30) {  // 定位精度已达30m以内，则停止定位
                            FLog.d(TAG, "onLocationChanged，高精度模式定位，GPS定位成功，终止定位")
                            stopLocation()
                            callback.onLocationResult(toModelLocation(lastLocation!!))
                        }
                    } else {
                        // 非高精度模式定位，终止条件为获取任意定位结果
                        if (!highAccuracy) {
                            FLog.d(TAG, "onLocationChanged，非高精度模式定位，定位成功，终止定位")
                        } else {
                            FLog.d(TAG, "onLocationChanged，高精度模式定位，设备不支持GPS定位，网络定位成功，终止定位")
                        }
                        stopLocation()
                        callback.onLocationResult(toModelLocation(it))
                    }
                }
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

        }

        override fun onProviderEnabled(provider: String?) {
        }

        override fun onProviderDisabled(provider: String?) {
        }
    }

    @SuppressLint("MissingPermission")
    override fun startLocation() {
        // Fails at once with no timeout posted, so timeoutRunnable never sees a null manager.
        if (this.locationManager == null) {
            FLog.e(TAG, "location service is null!")
            callback.onFailure("location service is null!")
            return
        }

        // Clears the previous run's fix so isBetterLocation starts fresh.
        lastLocation = null

        var supportNetwork = false
        var supportGps = false

        // 检查网络定位是否支持
        if (locationManager!!.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            supportNetwork = true
            // onStartLocation is called once even when both providers register, because the GPS
            // branch calls it only when network registration did not happen.
            onStartLocation()
            // Network updates are requested every 1000 ms with no minimum distance.
            locationManager!!.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                1000,
                0f,
                locationListener
            )
        }

        // 检查GPS定位是否支持
        if (highAccuracy || !singleUpdate) {
            // 高精度模式或连续定位
            if (locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                supportGps = true
                if (!supportNetwork) {
                    onStartLocation()
                }
                locationManager!!.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    if (singleUpdate) 2000L else 1000L,
                    0f,
                    locationListener
                )
            }
        }

        // Fails only when neither provider exists; continuous mode has no timeout and runs until
        // stopLocation.
        if (supportNetwork || supportGps) {
            // 开启定位超时判断
            if (singleUpdate) {
                handler.postDelayed(timeoutRunnable, 25000)
            }
        } else {
            callback.onFailure("all location providers not supported!")
        }
    }

    @SuppressLint("MissingPermission")
    override fun stopLocation() {
        super.stopLocation()
        // Removes the one shared listener from both providers and cancels the timeout so it cannot
        // fire after a result.
        locationManager?.removeUpdates(locationListener)
        handler.removeCallbacks(timeoutRunnable)
    }

    // 取GPS和Network的最优LastKnownLocation
    @SuppressLint("MissingPermission")
    private fun callbackLastKnownLocation(locationManager: LocationManager) {
        var networkLocation: Location? = null
        var gpsLocation: Location? = null
        // Each provider is read in its own try block, so an error reading one still lets the
        // other's position be used.
        try {
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            FLog.d(TAG, "callbackLastKnownLocation networkLocation:$networkLocation")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            FLog.d(TAG, "callbackLastKnownLocation gpsLocation:$gpsLocation")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (networkLocation == null && gpsLocation == null) {
            FLog.d(TAG, "callbackLastKnownLocation failure!")
            // With both positions missing, the caller gets the tip string only when both providers
            // are disabled; otherwise it gets a failure with no message.
            if (!isLocationServiceEnabled(locationManager)) {
                // 定位服务未打开
                val msg = context.getString(R.string.fin_mop_plugins_open_location_service_tip)
                FLog.d(TAG, msg)
                callback.onFailure(msg)
            } else {
                callback.onFailure()
            }
            return
        }

        var bestLocation: Location? = null
        if (networkLocation == null) {
            bestLocation = gpsLocation
        } else if (gpsLocation == null) {
            bestLocation = networkLocation
        } else {
            // When both positions exist, the network one wins only if isBetterLocation ranks it
            // above GPS, so every other case goes to GPS.
            bestLocation = if (LocationUtils.isBetterLocation(networkLocation, gpsLocation)) {
                networkLocation
            } else {
                gpsLocation
            }
        }
        FLog.d(TAG, "callbackLastKnownLocation bastLocation:$bestLocation")
        callback.onLocationResult(toModelLocation(bestLocation!!))
    }

    // 判断定位服务是否开启
    private fun isLocationServiceEnabled(locationManager: LocationManager): Boolean {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.GPS_PROVIDER
        )
    }

    /**
     * A missing accuracy, altitude, speed or vertical accuracy becomes zero, and vertical accuracy
     * is always zero before Android O.
     */
    private fun toModelLocation(location: Location): com.syvonix.lib.applet.sdk.location.model.Location {
        val accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else 0.0
        val altitude = if (location.hasAltitude()) location.altitude.toDouble() else 0.0
        val speed = if (location.hasSpeed()) location.speed else 0f
        val verticalAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (location.hasVerticalAccuracy())
                location.verticalAccuracyMeters.toDouble()
            else 0.0
        } else 0.0

        //坐标系转换
        var coordinate = Coordinate(location.latitude, location.longitude)
        // System fixes are treated as WGS84. With no coordType the coordinates pass through
        // unchanged and the label is "wgs84"; otherwise the label is the enum name in lowercase.
        coordType?.let {
            coordinate = coordinate.convertCoordinate(CoordType.WGS84, it)
        }
        val coordTypeStr = coordType?.name?.lowercase(Locale.getDefault())
            ?: "wgs84"

        return com.syvonix.lib.applet.sdk.location.model.Location(
            coordTypeStr,
            coordinate.latitude,
            coordinate.longitude,
            accuracy,
            altitude,
            speed,
            verticalAccuracy,
            accuracy
        )
    }

}
