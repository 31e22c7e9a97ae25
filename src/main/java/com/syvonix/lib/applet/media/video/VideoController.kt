/*
 * A bare FrameLayout for player controls. VideoPlayerView stacks it over its texture and draws it
 * onto a canvas for same-layer players.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.widget.FrameLayout

/**
 * The controls drawn over a video player; touches on a same-layer player are handed to it.
 */
class VideoController(context: Context) : FrameLayout(context) {

    /** Told when the controls are ready to be drawn. */
    interface Callback {
        fun checkReady()
    }
}
