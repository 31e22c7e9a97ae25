/*
 * Holds per-launch data beside the container: the start parameters, the preload option that
 * FinAppletContainer.startLauncher reads to choose a download state, and the time onShown last
 * stamped. The game flag, info and scene are read from the container on each access, never stored.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * The launch session of the applet that a container runs: its start parameters, its options and
 * when it was shown.
 */
class AppletEventQueue(private val container: FinAppletContainer) {

    class ServiceOptions {
        var preload = false

        fun isPreload() = preload
    }

    private val serviceOptions = ServiceOptions()

    /** The start parameters of the last launch or relaunch. */
    var startParams: FinAppInfo.StartParams? = null

    /** When the applet was last shown, or 0 before that. */
    var shownTime = 0L
        private set

    val isGame: Boolean
        get() = container.isGame()

    val finAppInfo: FinAppInfo
        get() = container.getFinAppInfo()

    fun getServiceOptions() = serviceOptions

    /** The applet is shown. */
    fun onShown() {
        // Wall-clock milliseconds, so the value moves if the device clock is changed.
        shownTime = System.currentTimeMillis()
    }

    /** The scene the applet was opened from. */
    fun getScene(): String = finAppInfo.startParams?.scene ?: ""
}
