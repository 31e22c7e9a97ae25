/*
 * Lets the host supply the live pusher view. onCreateLivePusher builds it, or returns null, and
 * keeps the Callback for its events. onCreateEventHandler gives the task handler for that view, or
 * null. onUpdateLivePusher applies new params, which may be null. onDestroyLivePusher tears the
 * view down by its native view id.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * The host's live pusher, named by class in the container's pages under "live-pusher".
 */
interface ILivePusher {

    /** The events the host's view tells the page of. */
    interface Callback {
        /**
         * onBgmStart and onBgmComplete carry no data; every other event passes its details as a
         * map.
         */
        fun onAudioVolumeNotify(params: Map<String, Any>)
        fun onBgmComplete()
        fun onBgmProgress(params: Map<String, Any>)
        fun onBgmStart()
        fun onError(params: Map<String, Any>)
        fun onNetStatus(params: Map<String, Any>)
        fun onStateChange(params: Map<String, Any>)
    }

    /** Runs the page's tasks on one view. */
    interface EventHandler {
        /**
         * Every task, from streaming through background music and volume to preview, gets the
         * page's data, which may be null, and answers through the INativeView.ICallback it is
         * given.
         */
        fun livePusherStart(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherStop(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherPause(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherResume(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherSnapshot(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherSwitchCamera(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherToggleTorch(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherPlayBGM(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherStopBGM(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherPauseBGM(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherResumeBGM(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherSetBGMVolume(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherSetMICVolume(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherStartPreview(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun livePusherStopPreview(data: Map<String, Any>?, callback: INativeView.ICallback)
    }

    /**
     * A null view from here means the host made no pusher, so there is no view to hand to the
     * other methods.
     */
    fun onCreateLivePusher(context: Context, params: LivePusherParams, showParams: ShowNativeViewParams, callback: Callback): View?

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    fun onUpdateLivePusher(context: Context, params: LivePusherParams?, showParams: ShowNativeViewParams, view: View)

    fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View)
}
