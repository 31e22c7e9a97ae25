/*
 * Shorthand that wires three callbacks into a PermissionRequest and starts it at once.
 */
package com.syvonix.lib.applet.modules.permission

import android.app.Activity

/**
 * Asks for [permissions]: [onGranted] when all are held, [onDenied] when the user refuses,
 * [onDisableAuthorized] when the applet may not have them.
 */
fun Activity.checkPermissions(
    permissions: Array<String>,
    onGranted: () -> Unit,
    onDenied: () -> Unit = {},
    onDisableAuthorized: () -> Unit = {}
) {
    // The list of denied permissions is dropped, so onDenied only learns that something was
    // refused.
    PermissionRequest(this, permissions)
        .onGranted(onGranted)
        .onDenied { onDenied() }
        .onDisallowByApplet(onDisableAuthorized)
        .go()
}
