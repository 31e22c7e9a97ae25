/*
 * Unlike the camera and live interfaces, tasks arrive as one InvokeNativeViewTaskParams through
 * onInvokeNativeViewTask instead of one method per task. Events go out by name through the
 * EventChannel given at creation. onCreateView must return a view, and onUpdateView and
 * onDestroyView get that view back.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A native component a page shows (camera, live player, live pusher): it makes the view, updates
 * it, runs the page's tasks on it and tells the page of its events.
 */
interface INativeView {

    /** Sends the component's events to the page. */
    interface EventChannel {
        fun send(event: String, params: Map<String, Any>)
    }

    /** Answers one task. */
    interface ICallback {
        fun onSuccess(data: Map<String, Any>)

        fun onFail(data: Map<String, Any>)
    }

    fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: EventChannel): View

    fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View)

    fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: ICallback
    )

    fun onDestroyView(context: Context, nativeViewId: String, view: View)
}
