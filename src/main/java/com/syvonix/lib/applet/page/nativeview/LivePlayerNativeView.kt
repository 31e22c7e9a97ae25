/*
 * Hosts a live player inside a native view by creating an ILivePlayer implementation whose class
 * name is looked up in the container's pages map under "live-player". onCreateView builds the
 * implementation and its event handler and stores both in fields. onUpdateView,
 * onInvokeNativeViewTask and onDestroyView only act through these fields, so they do nothing until
 * onCreateView has found a class. Player tasks from the page are dispatched by name to the event
 * handler. LivePlayerCallback reports player events back over the event channel as live_player_*
 * events.
 */
package com.syvonix.lib.applet.page.nativeview

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

internal class LivePlayerNativeView : INativeView {

    /**
     * Created reflectively in onCreateView, and null when no "live-player" entry exists.
     */
    private var livePlayer: ILivePlayer? = null
    /**
     * Bound to whichever view onCreateView returned, so tasks act on the view that is on screen.
     */
    private var eventHandler: ILivePlayer.EventHandler? = null

    override fun onCreateView(
        context: Context,
        params: ShowNativeViewParams,
        eventChannel: INativeView.EventChannel
    ): View {
        // The cast only succeeds when the view lives inside a FinAppHomeActivity, because that
        // activity owns the container holding the pages map.
        val finAppHomeActivity = context as FinAppHomeActivity
        val pages = finAppHomeActivity.finAppletContainer.pages
        // The implementation class is looked up by the component's key
        val className = pages?.get("live-player")
        if (className != null) {
            // Throws if the class cannot be found, lacks a no-argument constructor, or does not
            // implement ILivePlayer.
            livePlayer = Class.forName(className).newInstance() as ILivePlayer
        }

        livePlayer?.let {
            // Serialises the raw params and parses them back as LivePlayerParams, giving the
            // implementation typed fields.
            val livePlayerParams =
                gSon.fromJson(gSon.toJson(params.params), LivePlayerParams::class.java)
            val view = it.onCreateLivePlayer(
                context,
                livePlayerParams,
                params,
                LivePlayerCallback(eventChannel)
            )
            // A null view sends control to the placeholder path below instead of returning early.
            if (view != null) {
                eventHandler = livePlayer?.onCreateEventHandler(context, params.nativeViewId, view)
                return view
            }
        }

        // This placeholder keeps the page layout valid even when no player implementation is
        // configured.
        val view = View(context)
        eventHandler = livePlayer?.onCreateEventHandler(context, params.nativeViewId, view)
        return view
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        livePlayer?.let {
            // Null or empty params are passed on as null, so the implementation can tell "no
            // change" apart from new settings.
            val livePlayerParams =
                if (params.params.isNullOrEmpty()) null else gSon.fromJson(
                    gSon.toJson(params.params),
                    LivePlayerParams::class.java
                )
            it.onUpdateLivePlayer(context, livePlayerParams, params, view)
        }
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: INativeView.ICallback
    ) {
        // Names are compared exactly, including case, so "liveplayerPause" and "livePlayerPlay"
        // must arrive spelled just as written here; any other name is ignored.
        when (invokeNativeViewTaskParams.eventName) {
            "livePlayerPlay" -> {
                eventHandler?.livePlayerPlay(invokeNativeViewTaskParams.data, callback)
            }
            "livePlayerMute" -> {
                eventHandler?.livePlayerMute(invokeNativeViewTaskParams.data, callback)
            }
            "liveplayerPause" -> {
                eventHandler?.liveplayerPause(invokeNativeViewTaskParams.data, callback)
            }
            "liveplayerResume" -> {
                eventHandler?.liveplayerResume(invokeNativeViewTaskParams.data, callback)
            }
            "liveplayerStop" -> {
                eventHandler?.liveplayerStop(invokeNativeViewTaskParams.data, callback)
            }
            "liveplayerRequestFullScreen" -> {
                eventHandler?.liveplayerRequestFullScreen(invokeNativeViewTaskParams.data, callback)
            }
            "livePlayerExitFullScreen" -> {
                eventHandler?.livePlayerExitFullScreen(invokeNativeViewTaskParams.data, callback)
            }
            "liveplayerSnapshot" -> {
                eventHandler?.liveplayerSnapshot(invokeNativeViewTaskParams.data, callback)
            }
            "livePlayerExitPictureInPicture" -> {
                eventHandler?.livePlayerExitPictureInPicture(invokeNativeViewTaskParams.data, callback)
            }
        }
    }

    /**
     * Only the implementation is told; the eventHandler field keeps its reference after this call.
     */
    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        livePlayer?.onDestroyLivePlayer(context, nativeViewId, view)
    }


    /**
     * Maps each player callback to a fixed event name; enter and leave picture-in-picture carry no
     * data and send an empty map.
     */
    class LivePlayerCallback(private val eventChannel: INativeView.EventChannel) :
        ILivePlayer.Callback {
        override fun onAudioVolumeNotify(params: Map<String, Any>) {
            eventChannel.send("live_player_audiovolumenotify", params)
        }

        override fun onEnterPictureInPicture() {
            eventChannel.send("live_player_enterpictureinpicture", mapOf<String, Any>())
        }

        override fun onFullScreenChange(params: Map<String, Any>) {
            eventChannel.send("live_player_fullscreenchange", params)
        }

        override fun onLeavePictureInPicture() {
            eventChannel.send("live_player_leavepictureinpicture", mapOf<String, Any>())
        }

        override fun onNetStatus(params: Map<String, Any>) {
            eventChannel.send("live_player_netstatus", params)
        }

        override fun onObjectFit(params: Map<String, Any>) {
            eventChannel.send("live_player_objectfit", params)
        }

        override fun onStateChange(params: Map<String, Any>) {
            eventChannel.send("live_player_statechange", params)
        }

    }
}
