/*
 * Lists the event names the queue accepts: only the six route names, since the other list is
 * empty.
 */
package com.syvonix.lib.applet.main.event

private val finAppletApiRouteEvents by lazy {
    arrayOf(
        "appLaunch",
        "reLaunch",
        "navigateTo",
        "navigateBack",
        "redirectTo",
        "switchTab"
    )
}

private val otherEvents by lazy {
    arrayOf<String>()
}

val finAppletApiEventTypes by lazy {
    finAppletApiRouteEvents + otherEvents
}
