/*
 * Answers network questions from the ConnectivityManager and requests a cellular network on
 * demand. isNetworkConnected, isWifiConnected and getNetworkType all go through activeNetworkInfo,
 * which drops an active network that is not connected, so the three agree with each other.
 * isCellularConnected instead looks at every network's capabilities, so it can be true while the
 * active network is Wi-Fi.
 */
package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build
import android.telephony.TelephonyManager

/**
 * The device's network state, read from the ConnectivityManager.
 */
object NetworkUtils {

    /** How long requestCellularNetwork waits for a cellular network before it gives null. */
    private const val CELLULAR_REQUEST_TIMEOUT_MS = 10_000

    /**
     * Fetched anew on each call; the cast holds because the connectivity service is a
     * ConnectivityManager.
     */
    private fun connectivityManager(context: Context): ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Null both when there is no active network and when one exists but is not connected yet.
     */
    @Suppress("DEPRECATION")
    private fun activeNetworkInfo(context: Context): NetworkInfo? =
        connectivityManager(context).activeNetworkInfo?.takeIf { it.isConnected }

    /**
     * True when there is a connected active network.
     */
    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        return activeNetworkInfo(context) != null
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        // Null info never equals TYPE_WIFI, so no network gives false.
        return activeNetworkInfo(context)?.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * True when any network, active or not, is a connected cellular one.
     */
    @JvmStatic
    fun isCellularConnected(context: Context): Boolean {
        val manager = connectivityManager(context)
        // A network whose capabilities come back null counts as not cellular.
        return manager.allNetworks.any {
            manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }
    }

    /**
     * Asks for a cellular network with internet access. The callback gets it once it is
     * available, or null when the platform cannot give one in time; it is called once.
     */
    @JvmStatic
    fun requestCellularNetwork(context: Context, callback: (Network?) -> Unit) {
        val manager = connectivityManager(context)
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Makes the answer single: each handler checks and sets this flag, so whichever event
            // comes first wins.
            private var answered = false

            override fun onAvailable(network: Network) {
                if (answered) return
                answered = true
                // Unregistered before the callback runs, so later network changes no longer reach
                // this object.
                manager.unregisterNetworkCallback(this)
                callback(network)
            }

            // The platform drops the request itself when it gives up.
            override fun onUnavailable() {
                if (answered) return
                answered = true
                callback(null)
            }
        }
        // Before API 26 there is no timeout, so only an available network is answered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // After 10 000 ms without a matching network the platform calls onUnavailable.
            manager.requestNetwork(request, networkCallback, CELLULAR_REQUEST_TIMEOUT_MS)
        } else {
            manager.requestNetwork(request, networkCallback)
        }
    }

    /**
     * "wifi", "2g", "3g", "4g", "5g" or "unknown" for the active network; null without one.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getNetworkType(context: Context): String? {
        val info = activeNetworkInfo(context) ?: return null
        if (info.type == ConnectivityManager.TYPE_WIFI) {
            return "wifi"
        }
        // Any other active type, such as Ethernet or VPN, gives unknown; only a mobile network has
        // its subtype read below.
        if (info.type != ConnectivityManager.TYPE_MOBILE) {
            return "unknown"
        }
        // For example NETWORK_TYPE_HSPAP gives 3g and NETWORK_TYPE_LTE gives 4g. A subtype not
        // listed, including an unknown one, gives unknown.
        return when (info.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_GSM -> "2g"
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3g"
            // IWLAN is grouped with LTE here, so it reports 4g.
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN -> "4g"
            TelephonyManager.NETWORK_TYPE_NR -> "5g"
            else -> "unknown"
        }
    }
}
