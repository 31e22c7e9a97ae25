package com.syvonix.lib.applet.modules.common

import android.content.Context

/**
 * The permission a sender needs for the library's registered receivers to hear it.
 */
fun broadcastPermission(context: Context): String = "${context.packageName}.permission.FIN_APPLET_BROADCAST"
