package com.syvonix.lib.applet.api.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

internal class LocalIpModule(context: Context) : BaseApi(context) {

    companion object {
        private const val API_GET_LOCAL_IP_ADDRESS = "getLocalIPAddress"
        private const val NETWORK_MODULE = "NetworkModule"
    }

    override fun apis(): Array<String> {
        return arrayOf(
                API_GET_LOCAL_IP_ADDRESS
        )
    }

    /**
     * Any event other than getLocalIPAddress returns without invoking the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_GET_LOCAL_IP_ADDRESS -> getLocalIpAddress(event, callback)
        }
    }

    private fun getLocalIpAddress(event: String, callback: ICallback) {
        var netmask = "255.255.255.255"
        val start = System.currentTimeMillis()
        var ip: String
        try {
            val wifiManager = context.applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // For example, 0x0100A8C0 formats as 192.168.0.1.
            val ipInt = wifiInfo.ipAddress
            // The address int is little-endian, so the lowest byte comes first
            ip = String.format("%d.%d.%d.%d", ipInt and 0xff, ipInt shr 8 and 0xff,
                    ipInt shr 16 and 0xff, ipInt shr 24 and 0xff)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                val dhcpNetmask = wifiManager.dhcpInfo.netmask
                netmask = String.format("%d.%d.%d.%d", dhcpNetmask and 0xff,
                        dhcpNetmask shr 8 and 0xff, dhcpNetmask shr 16 and 0xff, dhcpNetmask shr 24 and 0xff)
            } else {
                // DhcpInfo is not used here; the mask comes from the prefix length of the matching link address
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // If several link addresses match, the last one's prefix wins.
                manager.getLinkProperties(manager.activeNetwork)?.linkAddresses?.forEach {
                    if (it.address.hostAddress == ip) {
                        netmask = prefixToNetmask(it.prefixLength)
                    }
                }
            }
        } catch (e: Exception) {
            FLog.e(NETWORK_MODULE, "get local ip address failure", e)
            ip = "0.0.0.0"
        }
        val cost = System.currentTimeMillis() - start
        callback.onSuccess(event.apiOk().apply {
            put("cost", cost)
            put("ip", ip)
            put("subnetMask", netmask)
        })
    }

    private fun prefixToNetmask(prefix: Int): String {
        // Shifting -1 left by 32 - prefix leaves the top prefix bits set, so prefix 24 gives
        // 0xFFFFFF00.
        var netMaskInt = -0x1 shl 32 - prefix
        val maskBytes = IntArray(4)
        for (i in 0..3) {
            maskBytes[i] = netMaskInt and 0xff
            netMaskInt = netMaskInt shr 8
        }
        // The bytes were taken lowest first, so they are appended in reverse order, and 0xFFFFFF00
        // reads as 255.255.255.0.
        return StringBuilder()
            .append(maskBytes[3]).append('.')
            .append(maskBytes[2]).append('.')
            .append(maskBytes[1]).append('.')
            .append(maskBytes[0]).toString()
    }
}
