/*
 * Pauses the video with the given id on the given page in whichever VideoPlayerContainer invokes
 * it.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.media.video.VideoPlayerContainer

@Suppress("UNUSED")
internal class PauseVideoAction(
    private val videoId: String,
    private val page: String
) : (VideoPlayerContainer) -> Unit {

    override fun invoke(receiver: VideoPlayerContainer) {
        receiver.pause(videoId, page)
    }

}
