/*
 * True only when the connectivity service exists, has an active network and reports it connected;
 * any null along the way gives false.
 */
package com.syvonix.mop.plugins.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Whether the device has a connected network.
 */
object NetworkChecker {

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true
}
