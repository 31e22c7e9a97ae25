/*
 * Sends one offline-package step to the debug log under the OfflinePackage tag.
 */
package com.syvonix.lib.applet.modules.log

/**
 * Logs a step of getting a package from the host's offline-package factory.
 */
fun logOfflinePackage(message: String) {
    FLog.d("OfflinePackage", message)
}
