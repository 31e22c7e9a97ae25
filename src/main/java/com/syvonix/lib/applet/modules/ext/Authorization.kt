/*
 * Below Android 10 hands onAllow, onDeny and onDisAllow to a storage write permission request.
 * From Android 10 it calls onAllow directly.
 */
package com.syvonix.lib.applet.modules.ext

import android.Manifest
import android.app.Activity
import android.os.Build
import com.syvonix.lib.applet.modules.permission.askForPermissions

/**
 * Checks the permission to write to the shared photo album: below Android 10 the external
 * storage write permission, asked for when missing; from Android 10 the media store needs none.
 */
fun Activity.checkAuthorization(onAllow: () -> Unit, onDeny: (List<String>) -> Unit, onDisAllow: () -> Unit) {
    // Returns right after onAllow, so no request is built.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return onAllow()
    askForPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .onGranted(onAllow)
        .onDenied(onDeny)
        .onDisallowByApplet(onDisAllow)
        .go()
}
