package com.syvonix.lib.applet.sdk.location.model

/**
 * A location fix in the coordinate system named by [coordType] ("wgs84" or "gcj02").
 */
class Location(
    val coordType: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val altitude: Double,
    val speed: Float,
    val verticalAccuracy: Double,
    val horizontalAccuracy: Double
)
