/*
 * Lets the host supply the camera view. onCreateCamera builds it, or returns null, and keeps the
 * Callback for its events. onCreateEventHandler gives the task handler for that view, or null.
 * onUpdateCamera applies new params, which may be null. onDestroyCamera tears the view down by its
 * native view id.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * The host's camera component, named by class in the container's pages under "camera".
 */
interface ICamera {

    /** The events the host's view tells the page of. */
    interface Callback {
        fun onError()
        fun onInitDone(params: Map<String, Any>)
        fun onScanCode(params: Map<String, Any>)
        fun onStop()
    }

    /** Runs the page's tasks on one view. */
    interface EventHandler {
        /**
         * Every task gets the page's data, which may be null, and answers through the
         * INativeView.ICallback it is given.
         */
        fun startCameraRecord(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun stopCameraRecord(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun takeCameraPhoto(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun cameraFrameListenerStart(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun cameraFrameListenerStop(data: Map<String, Any>?, callback: INativeView.ICallback)
        fun setCameraZoom(data: Map<String, Any>?, callback: INativeView.ICallback)
    }

    fun onCreateCamera(context: Context, params: CameraParams, showParams: ShowNativeViewParams, callback: Callback): View?

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    fun onUpdateCamera(context: Context, params: CameraParams?, showParams: ShowNativeViewParams, view: View)

    fun onDestroyCamera(context: Context, nativeViewId: String, view: View)
}
