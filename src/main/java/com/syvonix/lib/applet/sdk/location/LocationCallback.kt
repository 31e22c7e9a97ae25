/*
 * Gets a start notice, then either a fix or a failure whose message may be absent.
 */
package com.syvonix.lib.applet.sdk.location

import com.syvonix.lib.applet.sdk.location.model.Location

/**
 * Told when a location client starts, and of its result or failure.
 */
interface LocationCallback {

    fun onStartLocation()

    fun onLocationResult(location: Location)

    fun onFailure(msg: String? = null)
}
