/*
 * Callbacks are collected through chained setters. go then checks which permissions are missing
 * and asks only for those. Each request that asks is kept in a shared map under a new request
 * code. The static onRequestPermissionsResult later finds it by that code and picks the callback.
 */
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.pm.PackageManager

/**
 * A runtime permission request: [go] answers at once when every permission is held, otherwise asks
 * the system; the activity hands the answer to [onRequestPermissionsResult].
 */
class PermissionRequest(private val activity: Activity, private val permissions: Array<out String>) {

    private var granted: () -> Unit = {}
    private var denied: (List<String>) -> Unit = {}
    private var disallowByApplet: () -> Unit = {}

    fun onGranted(action: () -> Unit) = apply { granted = action }

    fun onDenied(action: (List<String>) -> Unit) = apply { denied = action }

    fun onDisallowByApplet(action: () -> Unit) = apply { disallowByApplet = action }

    fun go() {
        val missing = permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // When everything is already held, granted runs synchronously and nothing is registered.
        if (missing.isEmpty()) return granted()
        val code = nextCode++
        pending[code] = this
        activity.requestPermissions(missing.toTypedArray(), code)
    }

    companion object {
        private var nextCode = 0x4E00
        private val pending = HashMap<Int, PermissionRequest>()

        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            // Unknown or already answered codes are ignored, and removing the entry keeps the map
            // from growing.
            val request = pending.remove(requestCode) ?: return
            // A permission without a matching grant result counts as denied.
            val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
            if (denied.isEmpty()) request.granted() else request.denied(denied)
        }
    }
}

fun Activity.askForPermissions(vararg permissions: String) = PermissionRequest(this, permissions)
