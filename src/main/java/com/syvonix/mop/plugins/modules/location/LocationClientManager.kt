/*
 * Starts single-shot, non-caching LocationClient requests for an activity and keeps the ones still
 * running in a list. Each request's callback is wrapped: on start it notifies the activity, and on
 * result or failure it drops the client from the list and calls cancelUsing. stopAllClients
 * destroys whatever remains.
 */
package com.syvonix.mop.plugins.modules.location

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location

class LocationClientManager(private val activity: FinAppHomeActivity) {

    private val locationClients: MutableList<LocationClient> by lazy { ArrayList<LocationClient>() }

    /**
     * Every client of this manager shares this one key for notifyUsingLocation and cancelUsing.
     */
    private val identityHash = hashCode()

    fun startLocation(highAccuracy: Boolean, coordType: CoordType, callback: LocationCallback) {
        // Declared before the wrapper so its callbacks can remove this client; it is assigned
        // before startLocation runs, so even an immediate failure finds it set.
        lateinit var client: LocationClient
        val callbackWrapper = object : LocationCallback {
            override fun onStartLocation() {
                callback.onStartLocation()
                activity.notifyUsingLocation(identityHash)
            }

            override fun onFailure(msg: String?) {
                locationClients.remove(client)
                callback.onFailure(msg)
                activity.cancelUsing(identityHash)
            }

            override fun onLocationResult(location: Location) {
                locationClients.remove(client)
                callback.onLocationResult(location)
                activity.cancelUsing(identityHash)
            }

        }
        // 单次定位、不缓存
        client = LocationClient(
            activity, true, false, highAccuracy, coordType, callbackWrapper
        )
        locationClients.add(client)
        client.startLocation()
    }

    fun stopAllClients() {
        locationClients.forEach {
            it.destroy()
        }
        locationClients.clear()
        activity.cancelUsing(identityHash)
    }
}
