/*
 * Serves the applet API getLocation. A request first needs the applet's scope.userLocation grant,
 * then Android's fine and coarse location runtime permissions, and only then reaches
 * fetchLocation. Each outcome of those steps is reported to the scope manager through
 * authResultCallback and to the caller through the given callback. One LocationClientManager is
 * created lazily on the first fetch, reused by later requests, and its clients are stopped in
 * onDestroy.
 */
package com.syvonix.mop.plugins.apis.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.utils.NetworkChecker
import com.syvonix.mop.plugins.modules.location.LocationClientManager
import org.json.JSONObject
import java.util.Locale

class LocationPlugin(context: Context) : AppletApi(context) {
    /**
     * Stays null until the first fetch gets past the network check, then is kept for the plugin's
     * lifetime.
     */
    private var locator: LocationClientManager? = null

    @SuppressLint("CheckResult")
    override fun apis(): Array<String> = arrayOf("getLocation")

    override fun invoke(
        appId: String,
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        FLog.d("LocationPlugin", "invoke(event=$event, params=$param)")
        val appletScopeManager = AppletScopeManager(context, appId)
        val request = ScopeRequest()
        val locationScope = "scope.userLocation"
        request.addScope(locationScope)
        // The scope answer picks the branch: a granted scope still needs runtime permissions,
        // while a refused scope fails at once with authDeny and shows no permission prompt.
        appletScopeManager.requestScope(request) { authorized ->
            if (authorized) {
                (context as FinAppHomeActivity)
                    .askForPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                    .onGranted {
                        // All three permission outcomes report the scope result before answering
                        // the caller; only this one goes on to fetch a location.
                        appletScopeManager.authResultCallback(locationScope, true)
                        fetchLocation(event, param, callback)
                    }
                    .onDenied {
                        FLog.d("LocationPlugin", "定位失败，未授予定位权限!")
                        appletScopeManager.authResultCallback(locationScope, false)
                        callback.unauthorized(event, it)
                    }
                    .onDisallowByApplet {
                        FLog.d("LocationPlugin", "定位失败，SDK设置了禁止主动发起运行时权限申请!")
                        appletScopeManager.authResultCallback(locationScope, false)
                        callback.disableAuthorized(event)
                    }
                    .go()
            } else {
                appletScopeManager.authResultCallback(locationScope, false)
                callback.authDeny(event)
            }
        }
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // The locator is null when no fetch ever ran, so there is then nothing to stop.
        locator?.stopAllClients()
    }

    private fun fetchLocation(event: String, params: JSONObject, callback: ICallback) {
        // Without a network the request fails early with ERROR_NETWORK and no location client is
        // created.
        if (!NetworkChecker.isNetworkAvailable(context)) {
            callback.onFail(apiFail(event, "ERROR_NETWORK"))
            return
        }
        // Only gcj02 is kept and any other or missing type falls back to wgs84, so valueOf below
        // receives either GCJ02 or WGS84; e.g. type "bd09" becomes WGS84.
        val coordTypeName = params.optString("type", "wgs84").let {
            if (it != "gcj02") {
                "wgs84"
            } else {
                it
            }
        }.uppercase(Locale.getDefault())

        val coordType = CoordType.valueOf(coordTypeName)
        // A missing isHighAccuracy flag reads as false.
        val isHighAccuracy = params.optBoolean("isHighAccuracy")
        if (locator == null) {
            locator = LocationClientManager(context as FinAppHomeActivity)
        }
        // Results come back through this callback, which turns them into the applet's response;
        // onStartLocation needs no action here.
        locator!!.startLocation(isHighAccuracy, coordType, object : LocationCallback {
            override fun onStartLocation() {}
            override fun onLocationResult(location: Location) {
                val obj = JSONObject()
                obj.put("type", location.coordType)
                obj.put("latitude", location.latitude)
                obj.put("longitude", location.longitude)
                obj.put("speed", location.speed)
                obj.put("accuracy", location.accuracy)
                obj.put("altitude", location.altitude)
                obj.put("verticalAccuracy", location.verticalAccuracy)
                // horizontalAccuracy repeats the same accuracy value reported above.
                obj.put("horizontalAccuracy", location.accuracy)
                callback.onSuccess(obj)
            }

            override fun onFailure(msg: String?) {
                FLog.d("LocationPlugin", "getLocation failure: $msg")
                // A null or empty message gives a plain failure; otherwise the message becomes the
                // failure reason through apiFail.
                if (null == msg || msg.isEmpty()) {
                    callback.onFail()
                } else {
                    callback.onFail(apiFail(event, msg))
                }
            }
        })
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }

}
