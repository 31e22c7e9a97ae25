/*
 * Pairs the player and controller clients that share one video-player-id. Assigning a non-null
 * controllerClient notifies the listener before the field itself is updated.
 */
package com.syvonix.lib.applet.page.embedded.video

class VideoClientHolder {

    interface ControllerClientListener {
        fun onControllerClientAvailable(client: VideoControllerEmbeddedClient)
    }

    var controllerClient: VideoControllerEmbeddedClient? = null
        set(value) {
            if (value != null) {
                listener?.onControllerClientAvailable(value)
            }
            field = value
        }

    var listener: ControllerClientListener? = null
    var playerClient: VideoPlayerEmbeddedClient? = null
}
