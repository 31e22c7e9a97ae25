/*
 * Keeps a list of InnerAudioContext objects keyed by a string id and passes each playback command
 * to the context with that id. A call with an id not in the list does nothing.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class InnerAudioContextManager(
    private val handler: InnerAudioModule?,
    private val activity: FinAppHomeActivity
) {

    private val contexts by lazy {
        mutableListOf<InnerAudioContext>()
    }

    /**
     * 所有的音频播放全部暂停
     */
    fun pauseAll() {
        contexts.forEach {
            it.pause(false)
        }
    }

    fun pause(id: String) {
        findContext(id)?.pause(true)
    }

    fun remove(id: String) {
        // Stops the context before dropping it from the list, so a removed context is not left
        // playing.
        findContext(id)?.also {
            it.stop()
            contexts.remove(it)
        }
    }

    fun stop(id: String) {
        findContext(id)?.stop()
    }    

    fun addContext(
        id: String,
        src: String,
        startTime: Double,
        autoplay: Boolean,
        loop: Boolean,
        volume: Float,
        playbackRate: Float,
        duration: Long? = null,
        onEnded: InnerAudioContext.OnEndedListener? = null
    ) {
        // Removing any entry with the same id first keeps each id at most once in the list, so
        // findContext always resolves to the newest context.
        contexts.removeAll { it.id == id }
        val context = InnerAudioContext(
            handler, activity, id, src, startTime, false, autoplay, loop,
            volume, playbackRate, duration, onEnded
        )
        contexts.add(context)
    }

    fun findContext(id: String): InnerAudioContext? {
        return contexts.find { it.id == id }
    }

    fun updateSource(
        id: String,
        src: String,
        autoplay: Boolean,
        loop: Boolean,
        startTime: Double,
        obeyMuteSwitch: Boolean,
        volume: Float,
        playbackRate: Float,
        duration: Long? = null
    ) {
        findContext(id)?.updateSource(src, autoplay, loop, startTime, obeyMuteSwitch, volume, playbackRate, duration)
    }

    fun seek(id: String, position: Double) {
        findContext(id)?.seek(true, position, true)
    }

    fun play(id: String) {
        findContext(id)?.play()
    }

    fun destroyAll() {
        // Stops every context but keeps them all in the list, so findContext still returns them
        // afterwards.
        contexts.forEach { it.stop() }
    }

}
