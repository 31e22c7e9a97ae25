/*
 * A base for location sources that holds the request options. Subclasses implement startLocation;
 * destroy only calls stopLocation, which does nothing unless overridden.
 */
package com.syvonix.lib.applet.sdk.location

/**
 * A location source: started once, it reports to [callback] in the [coordType] asked for.
 */
abstract class AbstractLocationClient(
    val singleUpdate: Boolean,
    val useCache: Boolean,
    val highAccuracy: Boolean,
    val coordType: CoordType?,
    val callback: LocationCallback
) {

    abstract fun startLocation()

    open fun stopLocation() {
    }

    fun onStartLocation() = callback.onStartLocation()

    fun destroy() = stopLocation()
}
