/*
 * Hosts a camera inside a native view by creating an ICamera implementation whose class name is
 * read from the container's pages map under "camera". onCreateView must run first, because it
 * fills the camera and eventHandler fields that the update, task and destroy methods use. When no
 * class name is found, those fields stay null and the later calls do nothing. Task names are
 * routed to the event handler, and CameraCallback turns the implementation's callbacks into named
 * events on the event channel.
 */
package com.syvonix.lib.applet.page.nativeview

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

internal class CameraNativeView : INativeView {

    /**
     * Set only by onCreateView, and left null when the pages map has no "camera" entry.
     */
    private var camera: ICamera? = null
    private var eventHandler: ICamera.EventHandler? = null

    override fun onCreateView(
        context: Context,
        params: ShowNativeViewParams,
        eventChannel: INativeView.EventChannel
    ): View {
        // The context must be a FinAppHomeActivity, or this cast throws ClassCastException.
        val finAppHomeActivity = context as FinAppHomeActivity
        val pages = finAppHomeActivity.finAppletContainer.pages
        // The implementation class is looked up by the component's key
        val className = pages?.get("camera")
        if (className != null) {
            // Reflective creation needs a public no-argument constructor, and it throws if the
            // class is missing or is not an ICamera.
            camera = Class.forName(className).newInstance() as ICamera
        }
        camera?.let {
            // Round-trips the untyped params through JSON to bind them into a CameraParams object.
            val cameraParams = gSon.fromJson(gSon.toJson(params.params), CameraParams::class.java)
            val view = it.onCreateCamera(context, cameraParams, params, CameraCallback(eventChannel))
            if (view != null) {
                eventHandler = camera?.onCreateEventHandler(context, params.nativeViewId, view)
                return view
            }
        }
        // Fallback when there is no implementation or it returned no view: an empty View is
        // returned, and an existing implementation still gets a handler bound to that placeholder.
        val view = View(context)
        eventHandler = camera?.onCreateEventHandler(context, params.nativeViewId, view)
        return view
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        camera?.let {
            // Null or empty params reach the implementation as null rather than as a parsed
            // object.
            val cameraParams = if (params.params.isNullOrEmpty()) null else gSon.fromJson(
                gSon.toJson(params.params),
                CameraParams::class.java
            )
            it.onUpdateCamera(context, cameraParams, params, view)
        }
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: INativeView.ICallback
    ) {
        // An unknown name matches no branch and nothing is dispatched, and every branch is a no-op
        // while eventHandler is null.
        when (invokeNativeViewTaskParams.eventName) {
            "startCameraRecord" -> {
                eventHandler?.startCameraRecord(invokeNativeViewTaskParams.data, callback)
            }
            "stopCameraRecord" -> {
                eventHandler?.stopCameraRecord(invokeNativeViewTaskParams.data, callback)
            }
            "takeCameraPhoto" -> {
                eventHandler?.takeCameraPhoto(invokeNativeViewTaskParams.data, callback)
            }
            "cameraFrameListenerStart" -> {
                eventHandler?.cameraFrameListenerStart(invokeNativeViewTaskParams.data, callback)
            }
            "cameraFrameListenerStop" -> {
                eventHandler?.cameraFrameListenerStop(invokeNativeViewTaskParams.data, callback)
            }
            "setCameraZoom" -> {
                eventHandler?.setCameraZoom(invokeNativeViewTaskParams.data, callback)
            }
        }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        camera?.onDestroyCamera(context, nativeViewId, view)
    }

    /**
     * Forwards callbacks as camera_* events, sending an empty map for callbacks that carry no
     * data.
     */
    class CameraCallback(private val eventChannel: INativeView.EventChannel) : ICamera.Callback {

        override fun onError() {
            eventChannel.send("camera_error", mapOf<String, Any>())
        }

        override fun onInitDone(params: Map<String, Any>) {
            eventChannel.send("camera_initdone", params)
        }

        override fun onScanCode(params: Map<String, Any>) {
            eventChannel.send("camera_scancode", params)
        }

        override fun onStop() {
            eventChannel.send("camera_stop", mapOf<String, Any>())
        }
    }
}
