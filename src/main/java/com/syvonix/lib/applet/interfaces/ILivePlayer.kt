/*
 * Lets the host supply the live player view. onCreateLivePlayer builds it, or returns null, and
 * keeps the Callback for its events. onCreateEventHandler gives the task handler for that view, or
 * null. onUpdateLivePlayer applies new params, which may be null. onDestroyLivePlayer tears the
 * view down by its native view id.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * The host's live player, named by class in the container's pages under "live-player".
 */
interface ILivePlayer {

    /** The events the host's view tells the page of. */
    interface Callback {
        /**
         * Events with details pass them as a map; entering and leaving picture-in-picture pass
         * none.
         */
        fun onAudioVolumeNotify(params: Map<String, Any>)
        fun onEnterPictureInPicture()
        fun onFullScreenChange(params: Map<String, Any>)
        fun onLeavePictureInPicture()
        fun onNetStatus(params: Map<String, Any>)
        fun onObjectFit(params: Map<String, Any>)
        fun onStateChange(params: Map<String, Any>)
    }

    /** Runs the page's tasks on one view. */
    interface EventHandler {
        /**
         * Every task gets the page's data, which may be null, and answers through the
         * INativeView.ICallback it is given, success or failure with a map.
         */
        fun livePlayerPlay(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePlayerMute(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun liveplayerPause(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun liveplayerResume(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun liveplayerStop(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun liveplayerRequestFullScreen(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePlayerExitFullScreen(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun liveplayerSnapshot(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePlayerExitPictureInPicture(data: Map<String, Any>?, callback: INativeView.ICallback)
    }

    fun onCreateLivePlayer(context: Context, params: LivePlayerParams, showParams: ShowNativeViewParams, callback: Callback): View?

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    fun onUpdateLivePlayer(context: Context, params: LivePlayerParams?, showParams: ShowNativeViewParams, view: View)

    fun onDestroyLivePlayer(context: Context, nativeViewId: String, view: View)
}
