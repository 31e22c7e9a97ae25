/*
 * Adapts a PositionChangeCallback to the function type execute takes, reading position and
 * duration from the proxy at call time.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.PositionChangeCallback

internal class PositionUpdateCallback(
    private val proxy: MediaPlayerProxy
) : (PositionChangeCallback) -> Unit {

    override fun invoke(listener: PositionChangeCallback) {
        listener.onPositionChanged(proxy, proxy.getCurrentPosition(), proxy.getDuration())
    }

}
