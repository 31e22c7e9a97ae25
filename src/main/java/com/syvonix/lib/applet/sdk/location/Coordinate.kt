/*
 * Holds a point and converts it between WGS84 and GCJ02. The conversion adds or subtracts an
 * offset built from a polynomial-and-sine series around a fixed centre, then rescaled to degrees
 * by a factor that depends on latitude. Points outside a fixed box are returned unchanged.
 */
package com.syvonix.lib.applet.sdk.location

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A latitude and longitude, convertible between WGS84 and GCJ02 (the offset applied inside China).
 */
class Coordinate(val latitude: Double, val longitude: Double) {

    /**
     * Returns this same instance when nothing changes. The offset is always computed at this
     * point, so converting to WGS84 subtracts the offset taken at the GCJ02 point given.
     */
    fun convertCoordinate(from: CoordType, to: CoordType): Coordinate {
        if (from == to || outOfChina()) return this
        val (dLat, dLng) = offset()
        return if (to == CoordType.GCJ02) Coordinate(latitude + dLat, longitude + dLng)
        else Coordinate(latitude - dLat, longitude - dLng)
    }

    /**
     * This is a box test only. For example, latitude 51.5, longitude -0.1 falls below the
     * longitude minimum and is left as is.
     */
    private fun outOfChina() = longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271

    private fun offset(): Pair<Double, Double> {
        // x and y measure the distance from the series centre. At latitude 35, longitude 105 both
        // are 0 and every sine term vanishes, so the raw values are dLat -100 and dLng 300.
        val x = longitude - 105.0
        val y = latitude - 35.0
        var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
            (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
            (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        val a = 6378245.0
        val ee = 0.00669342162296594323
        val radLat = latitude / 180.0 * PI
        val magic = 1 - ee * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        dLat = dLat * 180.0 / (a * (1 - ee) / (magic * sqrtMagic) * PI)
        dLng = dLng * 180.0 / (a / sqrtMagic * cos(radLat) * PI)
        return dLat to dLng
    }
}
