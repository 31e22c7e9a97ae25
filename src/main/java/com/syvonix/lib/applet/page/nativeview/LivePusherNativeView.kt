/*
 * Hosts a live pusher inside a native view, creating the ILivePusher implementation whose class
 * name is stored in the container's pages map under "live-pusher". Control passes through
 * onCreateView first. That call instantiates the implementation, lets it build the view from
 * params converted to LivePusherParams, and binds an event handler to the resulting view. Both
 * objects are held in fields that the update, task and destroy methods share. When no class is
 * configured, those methods have nothing to call and do nothing. LivePusherCallback carries pusher
 * events back to the page as live_pusher_* messages.
 */
package com.syvonix.lib.applet.page.nativeview

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

internal class LivePusherNativeView : INativeView {

    /**
     * Assigned only in onCreateView, and stays null when no "live-pusher" class name is
     * configured.
     */
    private var livePusher: ILivePusher? = null
    /**
     * Receives every pusher task; while null, onInvokeNativeViewTask dispatches nothing.
     */
    private var eventHandler: ILivePusher.EventHandler? = null

    override fun onCreateView(
        context: Context,
        params: ShowNativeViewParams,
        eventChannel: INativeView.EventChannel
    ): View {
        // Requires the hosting activity to be a FinAppHomeActivity, since its container supplies
        // the class-name lookup.
        val finAppHomeActivity = context as FinAppHomeActivity
        val pages = finAppHomeActivity.finAppletContainer.pages
        // The implementation class is looked up by the component's key
        val className = pages?.get("live-pusher")
        if (className != null) {
            // Needs a no-argument constructor and an ILivePusher type, and throws on a missing
            // class or wrong type.
            livePusher = Class.forName(className).newInstance() as ILivePusher
        }

        livePusher?.let {
            // Converts the loosely typed params into LivePusherParams through a JSON
            // serialise-and-parse round trip.
            val livePusherParams =
                gSon.fromJson(gSon.toJson(params.params), LivePusherParams::class.java)
            val view = it.onCreateLivePusher(
                context,
                livePusherParams,
                params,
                LivePusherCallback(eventChannel)
            )
            // The handler is bound to the implementation's own view here, and to the placeholder
            // only when this view is null.
            if (view != null) {
                eventHandler = livePusher?.onCreateEventHandler(context, params.nativeViewId, view)
                return view
            }
        }

        // Returned when there is no implementation or it produced no view, so creation still
        // yields a View.
        val view = View(context)
        eventHandler = livePusher?.onCreateEventHandler(context, params.nativeViewId, view)
        return view
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        livePusher?.let {
            // An empty or null params value becomes null, so the implementation is not handed an
            // object with unset fields.
            val livePusherParams =
                if (params.params.isNullOrEmpty()) null else gSon.fromJson(
                    gSon.toJson(params.params),
                    LivePusherParams::class.java
                )
            it.onUpdateLivePusher(context, livePusherParams, params, view)
        }
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: INativeView.ICallback
    ) {
        // Fifteen task names map one-to-one onto handler methods, each receiving the raw task data
        // and the caller's callback; a name not listed here is ignored.
        when (invokeNativeViewTaskParams.eventName) {
            "livePusherStart" -> {
                eventHandler?.livePusherStart(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherStop" -> {
                eventHandler?.livePusherStop(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherPause" -> {
                eventHandler?.livePusherPause(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherResume" -> {
                eventHandler?.livePusherResume(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherSnapshot" -> {
                eventHandler?.livePusherSnapshot(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherSwitchCamera" -> {
                eventHandler?.livePusherSwitchCamera(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherToggleTorch" -> {
                eventHandler?.livePusherToggleTorch(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherPlayBGM" -> {
                eventHandler?.livePusherPlayBGM(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherStopBGM" -> {
                eventHandler?.livePusherStopBGM(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherPauseBGM" -> {
                eventHandler?.livePusherPauseBGM(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherResumeBGM" -> {
                eventHandler?.livePusherResumeBGM(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherSetBGMVolume" -> {
                eventHandler?.livePusherSetBGMVolume(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherSetMICVolume" -> {
                eventHandler?.livePusherSetMICVolume(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherStartPreview" -> {
                eventHandler?.livePusherStartPreview(invokeNativeViewTaskParams.data, callback)
            }
            "livePusherStopPreview" -> {
                eventHandler?.livePusherStopPreview(invokeNativeViewTaskParams.data, callback)
            }

        }

    }

    /**
     * Cleanup is delegated to the implementation, and nothing happens here when none was created.
     */
    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        livePusher?.onDestroyLivePusher(context, nativeViewId, view)
    }


    /**
     * Translates pusher callbacks into events; the BGM start and complete callbacks send an empty
     * map, while onError forwards its params map.
     */
    class LivePusherCallback(private val eventChannel: INativeView.EventChannel) :
        ILivePusher.Callback {
        override fun onAudioVolumeNotify(params: Map<String, Any>) {
            eventChannel.send("live_pusher_audiovolumenotify", params)
        }

        override fun onBgmComplete() {
            eventChannel.send("live_pusher_bgmcomplete", mapOf<String, Any>())
        }

        override fun onBgmProgress(params: Map<String, Any>) {
            eventChannel.send("live_pusher_bgmprogress", params)
        }

        override fun onBgmStart() {
            eventChannel.send("live_pusher_bgmstart", mapOf<String, Any>())
        }

        override fun onError(params: Map<String, Any>) {
            eventChannel.send("live_pusher_error", params)
        }

        override fun onNetStatus(params: Map<String, Any>) {
            eventChannel.send("live_pusher_netstatus", params)
        }

        override fun onStateChange(params: Map<String, Any>) {
            eventChannel.send("live_pusher_statechange", params)
        }

    }
}
