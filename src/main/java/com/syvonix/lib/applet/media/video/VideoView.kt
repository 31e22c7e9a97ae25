/*
 * Namespace for the page video component's callbacks. A controls toggle reports the PlayerContext
 * and whether the controls are shown.
 */
package com.syvonix.lib.applet.media.video

import com.syvonix.lib.applet.media.video.player.PlayerContext

/**
 * The page's video component.
 */
interface VideoView {

    interface OnControlsToggleListener {
        fun onControlsToggle(player: PlayerContext, show: Boolean)
    }
}
