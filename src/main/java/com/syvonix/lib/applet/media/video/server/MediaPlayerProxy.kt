/*
 * Wraps one AbsFinMediaPlayer for a page and player id behind the VideoPlayer interface, and keeps
 * its own integer state that most methods check before they touch the underlying player. Every
 * real change of state has side effects: audio focus and the noisy-audio receiver follow state 4,
 * the position ticker starts and stops, stored loop, mute and speed values are applied again, and
 * background-playback notifications are updated through AppPlayerManager. Listener sets live in a
 * RemoteCallbackList subclass that releases the proxy when it is killed or when a registered
 * callback dies. The usual order is setup, setDataSource, prepare or prepareAsync, then start.
 * Stop and completion release the player, and a later start or prepareAsync builds a new one from
 * the stored source.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IInterface
import android.os.Looper
import android.os.RemoteCallbackList
import android.view.Surface
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.BackgroundPlaybackListener
import com.syvonix.lib.applet.media.video.BufferingUpdateListener
import com.syvonix.lib.applet.media.video.CompletionListener
import com.syvonix.lib.applet.media.video.ErrorListener
import com.syvonix.lib.applet.media.video.InfoListener
import com.syvonix.lib.applet.media.video.PlayerEnv
import com.syvonix.lib.applet.media.video.PositionChangeCallback
import com.syvonix.lib.applet.media.video.PreparedCallback
import com.syvonix.lib.applet.media.video.PreparedListener
import com.syvonix.lib.applet.media.video.SeekCompleteListener
import com.syvonix.lib.applet.media.video.StateChangeCallback
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.ContextHelper
import com.syvonix.lib.applet.modules.ext.getCurrentAppId
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.utils.AssetUtil
import com.tencent.smtt.sdk.URLUtil
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.min

internal class MediaPlayerProxy(
    private val pageId: Int,
    private val playerId: String,
    private val apm: AppPlayerManager
) : VideoPlayer.Base() {
    companion object {
        private const val TAG = "MediaPlayerProxy"
        /**
         * Delay in milliseconds between position ticks, so listeners get about four updates a
         * second while playing.
         */
        private const val POSITION_UPDATE_PERIOD = 250L
    }

    /**
     * Two proxies with the same pageId and playerId are equal even if they are different objects,
     * so a set or map holds at most one of them.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false

        if (other is MediaPlayerProxy) {
            return pageId == other.pageId && playerId == other.playerId
        }

        return super.equals(other)
    }

    override fun hashCode(): Int {
        // For example, pageId 2 and playerId "a" give 2 * 31 + 97 = 159, the same value for every
        // proxy that equals this one.
        return pageId * 31 + playerId.hashCode()
    }

    // 0 idle, 1 initialized, 2 preparing, 3 prepared, 4 playing, 5 paused, 6 stopped, 7 completed, 8 released, -1 error
    private var state: Int = 0
        set(value) {
            // Writing the current value returns here, so focus requests, the receiver and the
            // callbacks react only to a real change.
            if (field == value) return


            // The noisy-audio receiver and audio focus are both held only in state 4 and are given
            // up on a move to any other state.
            noisyReceiver.setActive(value == 4)

            if (value == 4) {
                audioManager.requestAudioFocus(audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            } else {
                audioManager.abandonAudioFocus(audioListener)
            }


            // The field is written before the callbacks run, so a listener that calls getState
            // sees the new value.
            field = value
            stateCallback.execute("stateCallback") { it.onStateChanged(this@MediaPlayerProxy, value) }

            if (isInBackgroundPlayback) {
                dispatchStateChangeForBackgroundPlayback(field)
            }

            when (value) {
                // A player built by obtainPlayer starts without the stored loop and mute settings, so
                // they are applied again on every move to state 1.
                1 -> {
                    setLooping(isLooping)
                    setMuted(isMuted)
                }
                -1, 5, 6 -> {
                    stopUpdatePosition()
                }
                // Completion releases the player and sets hasStopped, so the next start or
                // prepareAsync builds a fresh player from source.
                7 -> {
                    hasStopped = true
                    // Read before the release, which leaves no player to read it from.
                    val duration = getDuration()
                    mediaPlayer?.release()
                    mediaPlayer = null
                    // Without looping, listeners get a last tick with position equal to duration,
                    // such as (5000, 5000) for a 5 s clip. getDuration can still answer here
                    // because state 7 is not one of its excluded states.
                    if (!isLooping) {
                        positionCallback.execute("positionCallback") { it.onPositionChanged(this@MediaPlayerProxy, duration, duration) }
                        stopUpdatePosition()
                    }
                }
                4 -> {
                    // setPlaybackSpeed forwards only in state 4, so a speed stored while paused or
                    // prepared takes effect here.
                    setPlaybackSpeed(playbackSpeed)
                    audioListener.recoverIfTemporarilyMuted()
                    startUpdatePosition()
                }
                8 -> {
                    stopUpdatePosition()
                }
            }
        }

    /**
     * Caps the reported duration when positive. Release sets it to -1, which turns the cap off.
     */
    private var userSetDuration: Int = 0
    /*setup*/
    private lateinit var playerEnv: PlayerEnv
    private var mediaPlayer: AbsFinMediaPlayer? = null

    private var isLooping: Boolean = false
    private var isMuted: Boolean = false

    private var onPrepared: PreparedCallback? = null
    private var source: String? = null
    private var title: String? = null
    private var coverUrl: String? = null
    private var coverBitmap: Bitmap? = null

    /**
     * True while mediaPlayer has been released by stop or completion. start and
     * prepareAsyncWithCallback check it and rebuild the player from source.
     */
    private var hasStopped = false

    /**
     * Guards the handler so that only one positionUpdateRun chain is posted at a time.
     */
    private var isPositionUpdating = false
    /**
     * Bound to the main looper, so every position tick and its callbacks run on the main thread.
     */
    private val positionUpdateHandler = Handler(Looper.getMainLooper())

    /**
     * Playing, paused and stopped refresh the notification. Release hides it, and other states
     * leave it unchanged.
     */
    private fun dispatchStateChangeForBackgroundPlayback(state: Int) {
        if (!isInBackgroundPlayback) return

        when (state) {
            4, 5, 6 -> {
                apm.updateNotify(this)
            }
            8 -> {
                apm.hideNotify(this)
            }
        }
    }

    /**
     * Holds the player only weakly. Killing the list, or the death of any callback in it, releases
     * that player and drops the reference, after which execute does nothing.
     */
    class MyRemoteCallbackList<E : IInterface>(player: VideoPlayer) : RemoteCallbackList<E>() {

        private var playerRef: WeakReference<VideoPlayer>? = WeakReference(player)
        private val lock = ReentrantLock()

        /**
         * Releasing the player can re-enter kill on this same list, which runs die again and sets
         * playerRef to null before this call goes on, so the ?. calls below are needed.
         */
        private fun die() {
            playerRef?.get()?.release()
            playerRef?.clear()
            playerRef = null
        }

        fun isKilled(): Boolean {
            return playerRef?.get() == null
        }

        /**
         * A throw from one callback is printed and the rest still run, so finishBroadcast is
         * reached after beginBroadcast. The lock stops two threads from broadcasting on one list
         * at the same time.
         */
        fun execute(from: String, item: (E) -> Unit) {
            if (isKilled()) return

            lock.lock()
            try {
                val n = beginBroadcast()
                for (i in 0 until n) {
                    try {
                        item(getBroadcastItem(i))
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                finishBroadcast()
            } catch (e: Throwable) {
                e.printStackTrace()
            } finally {
                lock.unlock()
            }
        }

        /**
         * Runs its body once. After die the reference is gone and later calls return at once.
         */
        override fun kill() {
            if (isKilled()) return
            super.kill()
            die()
        }

        /**
         * A single dead client releases the whole proxy through die.
         */
        override fun onCallbackDied(callback: E) {
            super.onCallbackDied(callback)
            die()
        }
    }

    /*listeners*/

    private val stateCallback = MyRemoteCallbackList<StateChangeCallback>(this)
    private var positionCallback = MyRemoteCallbackList<PositionChangeCallback>(this)

    /**
     * Sends the current position and duration, then posts itself again after 250 ms as long as
     * updating is on. The first tick comes one period after startUpdatePosition.
     */
    private val positionUpdateRun = object : Runnable {
        override fun run() {
            positionCallback.execute("positionCallback", PositionUpdateCallback(this@MediaPlayerProxy))
            if (isPositionUpdating) {
                positionUpdateHandler.postDelayed(this, POSITION_UPDATE_PERIOD)
            }
        }
    }

    /**
     * Kept apart from the player so that a speed set before playing can be applied on the next
     * move to state 4.
     */
    private var playbackSpeed = 1.0f

    private val mediaListeners = PlayerListenerImpl(this)
    /**
     * Turns player events into state changes and fan-out to the outer lists. The lists are null
     * until reset, so a setOn*Listener call made before setDataSource registers nothing.
     */
    class PlayerListenerImpl(private val mediaPlayerProxy: MediaPlayerProxy) : AbsFinMediaPlayer.PlayerListener {
        var outerOnPreparedListener: MyRemoteCallbackList<PreparedListener>? = null
        var outerOnInfoListener: MyRemoteCallbackList<InfoListener>? = null
        var outerOnBufferingUpdateListener: MyRemoteCallbackList<BufferingUpdateListener>? = null
        var outerOnSeekCompleteListener: MyRemoteCallbackList<SeekCompleteListener>? = null
        var outerOnCompletionListener: MyRemoteCallbackList<CompletionListener>? = null
        var outerOnErrorListener: MyRemoteCallbackList<ErrorListener>? = null

        // Only changes are forwarded. For example, the reports 40, 40, 55 give two callbacks.
        private var bufferedPercent: Int = 0

        // Killing a list calls release on the proxy through die, so calling clear outside release
        // would release the player too.
        fun clear() {
            outerOnPreparedListener?.kill()
            outerOnPreparedListener = null
            outerOnInfoListener?.kill()
            outerOnInfoListener = null
            outerOnBufferingUpdateListener?.kill()
            outerOnBufferingUpdateListener = null
            outerOnSeekCompleteListener?.kill()
            outerOnSeekCompleteListener = null
            outerOnCompletionListener?.kill()
            outerOnCompletionListener = null
            outerOnErrorListener?.kill()
            outerOnErrorListener = null
        }

        fun reset() {
            outerOnPreparedListener = MyRemoteCallbackList<PreparedListener>(mediaPlayerProxy)
            outerOnInfoListener = MyRemoteCallbackList<InfoListener>(mediaPlayerProxy)
            outerOnBufferingUpdateListener = MyRemoteCallbackList<BufferingUpdateListener>(mediaPlayerProxy)
            outerOnSeekCompleteListener = MyRemoteCallbackList<SeekCompleteListener>(mediaPlayerProxy)
            outerOnCompletionListener = MyRemoteCallbackList<CompletionListener>(mediaPlayerProxy)
            outerOnErrorListener = MyRemoteCallbackList<ErrorListener>(mediaPlayerProxy)
        }

        // State 3 is set before the one-shot callback runs, so a callback such as the one in
        // restart finds the player prepared and can start it.
        override fun onPrepared(mp: AbsFinMediaPlayer) {
            mediaPlayerProxy.state = 3
            mediaPlayerProxy.onPrepared?.onPrepared()
            mediaPlayerProxy.onPrepared = null
            outerOnPreparedListener?.execute("outerOnPreparedListener") { it.onPrepared(mediaPlayerProxy) }
        }

        override fun onInfo(mp: AbsFinMediaPlayer, what: Int, extra: Int): Boolean {
            outerOnInfoListener?.execute("outerOnInfoListener") { it.onInfo(mediaPlayerProxy, what, extra) }
            return true
        }

        override fun onBufferingUpdate(mp: AbsFinMediaPlayer, percent: Int) {
            if (bufferedPercent == percent) {
                return
            }
            bufferedPercent = percent
            outerOnBufferingUpdateListener?.execute("outerOnBufferingUpdateListener") { it.onBufferingUpdate(mediaPlayerProxy, percent) }
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {

        }

        override fun onSeekComplete(mp: AbsFinMediaPlayer) {
            outerOnSeekCompleteListener?.execute("outerOnSeekCompleteListener") { it.onSeekComplete(mediaPlayerProxy) }
        }

        // The state setter has already released the player by the time completion listeners run.
        override fun onCompletion(mp: AbsFinMediaPlayer) {
            mediaPlayerProxy.state = 7
            outerOnCompletionListener?.execute("outerOnCompletionListener") { it.onCompletion(mediaPlayerProxy) }
        }

        // The player is released before state becomes -1, and getters that check for -1 then
        // return defaults. Returning true marks the error as handled.
        override fun onError(mp: AbsFinMediaPlayer, what: Int, extra: Int, detailMsg: String?): Boolean {
            FLog.e(TAG, "onError $what, $extra, $detailMsg")

            mediaPlayerProxy.internalRelease()
            mediaPlayerProxy.state = -1
            outerOnErrorListener?.execute("outerOnErrorListener") { it.onError(mediaPlayerProxy, what, extra) }
            return true
        }
    }

    private val backgroundPlaybackListener = MyRemoteCallbackList<BackgroundPlaybackListener>(this)
    /**
     * Volatile makes a change to the flag visible to other threads at once.
     */
    @Volatile
    private var isInBackgroundPlayback = false

    override fun isInBackgroundPlayback(): Boolean {
        return isInBackgroundPlayback
    }

    private val noisyReceiver = object : BroadcastReceiver() {
        private var isActive = false

        // The flag and the lock keep registering and unregistering paired, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        fun setActive(active: Boolean) {
            synchronized(this) {
                if (isActive == active) return

                if (active) {
                    apm.context.registerReceiverCompat(
                        this,
                        IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                        broadcastPermission(apm.context),
                        null
                    )
                } else {
                    apm.context.unregisterReceiver(this)
                }
                isActive = active
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    private val audioManager: AudioManager = apm.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val audioListener = object : AudioManager.OnAudioFocusChangeListener {
        // Marks a mute that came from a focus loss, so regaining focus or starting to play unmutes
        // only that mute and never a mute the user set.
        private var mutedTemporary = false

        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    muteIfLossAudioFocus()
                }
                AudioManager.AUDIOFOCUS_GAIN,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                    recoverIfTemporarilyMuted()
                }
            }
        }

        fun muteIfLossAudioFocus() {
            if (mutedTemporary) return
            setMuted(true)
            mutedTemporary = true
        }

        fun recoverIfTemporarilyMuted() {
            if (!mutedTemporary) return
            setMuted(false)
            mutedTemporary = false
        }
    }

    private fun forceComplete() {
        mediaPlayer?.let {
            it.pause()
            stopUpdatePosition()
            state = 7
        }
    }

    /**
     * Leaves state unchanged. Each caller sets the state it needs afterwards.
     */
    private fun internalRelease() {
        stopUpdatePosition()
        mediaPlayer?.let {
            it.release()
            mediaPlayer = null
        }
    }

    override fun getPageId(): Int {
        return pageId
    }

    override fun getPlayerId(): String {
        return playerId
    }

    /**
     * The first non-null environment wins. A null argument leaves it unset, so a later call can
     * still set it.
     */
    override fun setup(playerEnv: PlayerEnv?) {
        if (isSetup) return
        if (playerEnv != null) {
            this.playerEnv = playerEnv
        }
    }

    private val isSetup: Boolean
        get() = ::playerEnv.isInitialized

    /**
     * obtainPlayer can create a new player and reset state to 0. The source is passed to the
     * player only in state 0, while the listener reset and the move to state 1 happen every time.
     */
    override fun setDataSource(source: String?) {
        val player = obtainPlayer()

        if (state == 0) {
            val currentActivity = FinAppEnv.appletActivity
            var finalUrl = source
            if (currentActivity != null) {
                val appId = currentActivity.getCurrentAppId()
                // For a cached applet, a source that is not a network URL is taken from the
                // applet's assets and replaced by the absolute path of the extracted file.
                if (AppletCacheManager.isCached(appId) && !URLUtil.isNetworkUrl(source)) {
                    val streamFile = AssetUtil.extractAssetFile(currentActivity, source.orEmpty(), (currentActivity as FinAppHomeActivity).mAppConfig)
                    finalUrl = streamFile.absolutePath
                }
            }
            player.setDataSource(apm.context, finalUrl)
            this.source = finalUrl
        }
        // 每次重新初始化时都清空之前的 listener
        mediaListeners.reset()
        player.setPlayerListener(mediaListeners)
        state = 1
    }

    /**
     * State and position callbacks survive setDataSource, unlike the media listeners, which are
     * replaced there.
     */
    override fun setOnStateChangeCallback(callback: StateChangeCallback) {
        stateCallback.register(callback)
    }

    override fun setOnPositionChangeCallback(callback: PositionChangeCallback) {
        positionCallback.register(callback)
    }

    override fun setOnPreparedListener(listener: PreparedListener) {
        // Does nothing while the list is null, which is before the first setDataSource and after
        // release.
        mediaListeners.outerOnPreparedListener?.register(listener)
    }

    override fun setOnInfoListener(listener: InfoListener) {
        mediaListeners.outerOnInfoListener?.register(listener)
    }

    override fun setOnBufferingUpdateListener(listener: BufferingUpdateListener) {
        mediaListeners.outerOnBufferingUpdateListener?.register(listener)
    }

    override fun setOnSeekCompleteListener(listener: SeekCompleteListener) {
        mediaListeners.outerOnSeekCompleteListener?.register(listener)
    }

    override fun setOnErrorListener(listener: ErrorListener) {
        mediaListeners.outerOnErrorListener?.register(listener)
    }

    override fun setOnCompletionListener(listener: CompletionListener) {
        mediaListeners.outerOnCompletionListener?.register(listener)
    }

    override fun setOnBackgroundPlaybackListener(listener: BackgroundPlaybackListener) {
        backgroundPlaybackListener.register(listener)
    }

    override fun setPlaybackInfo(title: String?, coverUrl: String?, userSetDuration: Int) {
        this.title = title
        this.coverUrl = coverUrl
        this.userSetDuration = userSetDuration

        // The cover loads in the background. coverBitmap stays null until the load succeeds, so a
        // notification shown earlier has no image.
        if (isNotEmpty(coverUrl)) {
            ImageLoader.get(apm.context).load(coverUrl, false, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    coverBitmap = bitmap
                }

                override fun onLoadFailure() {
                    FLog.e(TAG, "load cover failed")
                }
            })
        }
    }

    override fun prepareAsyncWithCallback(callback: PreparedCallback?) {
        if (hasStopped) {
            obtainPlayer()
            setDataSource(source)
            hasStopped = false
        }


        // While a prepare is running, only the pending callback is replaced, and no second prepare
        // is started.
        if (state == 2) {
            onPrepared = callback
            return
        }

        val player = mediaPlayer
        if (player == null) return


        // Only states 1 and 6 begin a prepare. After a rebuild above, the state is 1, so the call
        // goes on to prepare.
        if (state == 1 || state == 6) {
            onPrepared = callback
            player.prepareAsync()
            state = 2
        }
    }

    override fun prepareAsync() {
        prepareAsyncWithCallback(null)
    }

    override fun prepare() {
        if (state == 2) return
        val player = mediaPlayer ?: return
        if (state == 1 || state == 6) {
            player.prepare()
            state = 3
        }
    }

    /**
     * After stop or completion, this only rebuilds the player and sets the source, which leaves it
     * in state 1. restart is the call that goes on to prepare and play.
     */
    override fun start() {
        if (hasStopped) {
            obtainPlayer()
            setDataSource(source)
            hasStopped = false
        } else {
            val player = mediaPlayer ?: return

            if (state == 7) {
                player.seekTo(0)
            }
            // INITIALIZED 状态下不能调 start，所以这里先判断状态
            if (!ContextHelper.isOneOf(state, arrayOf(0, 1, 2, 6, -1))) {
                player.start()
                state = 4
            }
        }

    }

    override fun pause() {
        val player = mediaPlayer ?: return

        // Pauses only from states 4, 5 or 7.
        if (!ContextHelper.isOneOf(state, arrayOf(0, 1, 2, 3, 6, -1))) {
            player.pause()
            state = 5
        }
    }

    override fun stop() {
        val player = mediaPlayer
        if (player != null) {
            // The player is stopped only once it has passed preparing, and released in every
            // state. State 6 and hasStopped are set even when there is no player.
            if (!ContextHelper.isOneOf(state, arrayOf(0, 1, 2, -1))) {
                player.stop()
            }
            player.release()
        }
        state = 6
        mediaPlayer = null
        hasStopped = true
    }

    override fun release() {
        // Does nothing once released. State 8 is set before the kills below, so when they call
        // release() again through die, that call does nothing.
        if (state != 8) {
            internalRelease()
            state = 8
            title = null
            coverUrl = null
            userSetDuration = -1
            coverBitmap = null
            source = null
            // 释放的时候应该将所有的注册监听都移除
            mediaListeners.clear()
            stateCallback.kill()
            positionCallback.kill()

            if (isInBackgroundPlayback) {
                apm.hideNotify(this)
                apm.removePlayer(this)
            }
        }
    }

    /**
     * Ends in state 0 with or without a player, so the next setDataSource passes the source to the
     * player again.
     */
    override fun reset() {
        val player = mediaPlayer
        if (player != null) {
            player.reset()
            state = 0
        }
        state = 0
    }

    /**
     * Calls itself to walk toward playing. For example, from 0 it sets the source (to 1), prepares
     * with a callback, then, once onPrepared has set 3, calls start (to 4). States not listed here
     * do nothing.
     */
    fun restart() {
        val source = this.source ?: return

        when (state) {
            1 -> {
                prepareAsyncWithCallback(object : PreparedCallback.Adapter() {
                    override fun onPrepared() {
                        restart()
                    }

                })
            }
            3 -> {
                start()
            }
            6 -> {
                reset()
                restart()
            }
            0 -> {
                setDataSource(source)
                restart()
            }
        }
    }

    /**
     * Sends a position update at once instead of waiting for the next tick.
     */
    override fun seekTo(timeMs: Int) {
        if (ContextHelper.isOneOf(state, arrayOf(0, 1, 2, 6, -1))) {
            return
        }

        mediaPlayer?.seekTo(timeMs.toLong())
        positionCallback.execute("positionCallback") { it.onPositionChanged(this@MediaPlayerProxy, getCurrentPosition(), getDuration()) }
    }

    /**
     * In the error state setVolume does nothing, but the flag is still stored and is applied again
     * on the next move to state 1.
     */
    override fun setMuted(muted: Boolean) {
        val vol = if (muted) 0f else 1f
        setVolume(vol, vol)
        isMuted = muted
    }

    override fun isMuted(): Boolean {
        return isMuted
    }

    override fun isPaused(): Boolean {
        return state == 5
    }

    /**
     * Needs a live player. Detaching the surface lets playback go on without a view.
     */
    override fun startBackgroundPlayback() {
        if (isInBackgroundPlayback) {
            return
        }

        val player = mediaPlayer ?: return
        player.setSurface(null)
        isInBackgroundPlayback = true
        backgroundPlaybackListener.execute("backgroundPlaybackListener") { it.onBackgroundPlaybackChanged(this@MediaPlayerProxy, isInBackgroundPlayback) }
    }

    /**
     * Listeners are told only after the new surface has been attached.
     */
    override fun stopBackgroundPlayback(surface: Surface?) {
        if (!isInBackgroundPlayback) {
            return
        }

        val player = mediaPlayer ?: return
        seekTo(getCurrentPosition())
        isInBackgroundPlayback = false
        player.setSurface(surface)
        backgroundPlaybackListener.execute("backgroundPlaybackListener") { it.onBackgroundPlaybackChanged(this@MediaPlayerProxy, isInBackgroundPlayback) }
    }

    /**
     * Ignored during background playback. It creates a player if none exists, which can set state
     * to 0.
     */
    override fun setSurface(surface: Surface?) {
        if (isInBackgroundPlayback) return
        val player = obtainPlayer()
        player.setSurface(surface)
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        if (state == -1) {
            return
        }
        mediaPlayer?.setVolume(leftVolume, rightVolume)
    }

    override fun getTag(): String {
        return mediaPlayer?.tag ?: "No player"
    }

    override fun getState(): Int {
        FLog.d(TAG, "getState state=$state")
        return state
    }

    override fun getVideoWidth(): Int {
        if (state == -1) {
            return 0
        }

        return mediaPlayer?.videoWidth ?: 0
    }

    override fun getVideoHeight(): Int {
        if (state == -1) {
            return 0
        }

        return mediaPlayer?.videoHeight ?: 0
    }

    override fun getCurrentPosition(): Int {
        if (state == -1) {
            return 0
        }
        return try {
            mediaPlayer?.currentPosition ?: 0
        } catch (t: Throwable) {
            t.printStackTrace()
            return 0
        }
    }

    override fun getDuration(): Int {
        if (ContextHelper.isOneOf(state, arrayOf(0, 1, 2, -1))) {
            return 0
        }

        // A player that throws while reporting its duration gives 0 instead of an exception.
        val duration = try {
            mediaPlayer?.duration ?: 0
        } catch (t: Throwable) {
            t.printStackTrace()
            return 0
        }
        // For example, userSetDuration 30000 with a 120000 ms stream gives 30000, and a value of 0
        // or -1 gives 120000.
        return if (userSetDuration > 0) min(userSetDuration, duration) else duration
    }

    override fun isPlaying(): Boolean {
        if (state == -1 ||
            state == 6 ||
            state == 8 ||
            state == 7) {
            return false
        }

        return mediaPlayer?.isPlaying ?: false
    }

    override fun setLooping(looping: Boolean) {
        if (state == -1) {
            return
        }
        this.isLooping = looping
        mediaPlayer?.setLooping(looping)
    }

    override fun isLooping(): Boolean {
        // Reads the player, so it returns false when there is no player, even if the stored
        // isLooping flag is true.
        return mediaPlayer?.isLooping ?: false
    }

    override fun setPlaybackSpeed(speed: Float) {
        playbackSpeed = speed
        if (state != 4) return
        val player = mediaPlayer
        // Skips the call when the player already runs at this speed.
        if (player != null && player.speed == speed) return
        mediaPlayer?.speed = speed
    }

    override fun getPlaybackSpeed(): Float {
        return mediaPlayer?.speed ?: 1f
    }

    private fun startUpdatePosition() {
        if (isPositionUpdating) {
            return
        }
        isPositionUpdating = true
        positionUpdateHandler.postDelayed(positionUpdateRun, POSITION_UPDATE_PERIOD)
    }

    private fun stopUpdatePosition() {
        if (!isPositionUpdating) {
            return
        }
        isPositionUpdating = false
        positionUpdateHandler.removeCallbacks(positionUpdateRun)
    }

    /**
     * When the view pauses during background playback, a notification with the title and cover is
     * shown.
     */
    override fun onVideoViewPause() {
        if (isInBackgroundPlayback()) {
            apm.showNotify(this, title, coverBitmap)
        }
    }

    /**
     * Resumes paused playback and removes the notification when the view comes back.
     */
    override fun onVideoViewResume() {
        if (isInBackgroundPlayback()) {
            if (isPaused()) {
                start()
            }
            apm.hideNotify(this)
        }
    }

    /**
     * Creates a player only when none exists. Setting state 0 gives up focus and the noisy-audio
     * receiver if they were held. Audio attributes are set on Android N and later, and the legacy
     * stream type on older versions.
     */
    private fun obtainPlayer(): AbsFinMediaPlayer {
        if (mediaPlayer == null) {
            val player = FinMediaPlayerClient.getMediaPlayer()
            state = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val attributes = AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
                player.setAudioAttributes(attributes)
            } else {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            mediaPlayer = player
        }
        return mediaPlayer!!
    }

}
