/*
 * Keeps the page's native components in a map by nativeViewId, each with the view it made. insert
 * picks the component by its type string, replaces any entry with the same id, and adds the view
 * to the page unless it is same-layer. update and remove look the entry up again, and remove also
 * takes its view off the page. Each component gets a Channel that stamps its id onto the events it
 * sends to the service. invokeTask turns the component's map answers into JSON for the caller.
 */
package com.syvonix.lib.applet.page.nativeview

import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.AppletPage
import org.json.JSONObject

/**
 * The native components of one page by id: it makes each by its kind, shows it on the page, sends
 * its events to the applet's service and runs the page's tasks on it.
 */
class NativeViewContainer(private val page: AppletPage) {

    private class Entry(val nativeView: INativeView, val view: View)

    private val entries = HashMap<String, Entry>()

    /** The views of the live pushers, by id. */
    val livePusherViews: Map<String, View>
        get() = entries.filter { it.value.nativeView is LivePusherNativeView }.mapValues { it.value.view }

    fun insert(params: ShowNativeViewParams) {
        // An unknown type only logs a warning and returns, leaving any existing entry with that id
        // in place.
        val nativeView: INativeView = when (params.type) {
            "camera" -> CameraNativeView()
            "live-player" -> LivePlayerNativeView()
            "live-pusher" -> LivePusherNativeView()
            else -> return FLog.w(TAG, "no native view ${params.type}")
        }
        // First destroys and detaches an earlier component with the same id, so reinserting never
        // leaves two views for one id.
        remove(params.nativeViewId)
        val view = nativeView.onCreateView(page.activity, params, Channel(params.nativeViewId))
        entries[params.nativeViewId] = Entry(nativeView, view)
        // A same-layer view is only recorded; this class does not add it to the page.
        if (!params.sameLayer) {
            page.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }

    /** Sends a component's events to the service, with the component's id. */
    private inner class Channel(private val nativeViewId: String) : INativeView.EventChannel {
        override fun send(event: String, params: Map<String, Any>) {
            // The params are turned into JSON through Gson and then gain the id. For example,
            // {"width":100} from component X becomes {"width":100,"nativeViewId":"X"}. A
            // nativeViewId key already in params is overwritten.
            val data = JSONObject(gSon.toJson(params)).put("nativeViewId", nativeViewId)
            page.activity.subscribeHandler(event, data.toString(), page.pageId, null)
        }
    }

    fun update(params: ShowNativeViewParams) {
        val entry = entries[params.nativeViewId] ?: return
        entry.nativeView.onUpdateView(page.activity, params, entry.view)
    }

    fun remove(nativeViewId: String) {
        // An unknown id does nothing. The entry leaves the map before the component is destroyed.
        val entry = entries.remove(nativeViewId) ?: return
        entry.nativeView.onDestroyView(page.activity, nativeViewId, entry.view)
        page.removeView(entry.view)
    }

    /**
     * Runs the task [params] (JSON of [InvokeNativeViewTaskParams]) on its component; the
     * component's answer goes to [callback]. A task for no component is not answered.
     */
    fun invokeTask(params: String, callback: ICallback?) {
        // Malformed JSON makes Gson throw here, while a task for an unknown id only logs.
        val task = gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        val entry = entries[task.nativeViewId] ?: return FLog.w(TAG, "no native view ${task.nativeViewId}")
        // Both answers pass through Gson and JSONObject, so the caller gets the component's map as
        // a JSONObject. With a null callback the answer is dropped.
        entry.nativeView.onInvokeNativeViewTask(page.activity, task, entry.view, object : INativeView.ICallback {
            override fun onSuccess(data: Map<String, Any>) {
                callback?.onSuccess(JSONObject(gSon.toJson(data)))
            }

            override fun onFail(data: Map<String, Any>) {
                callback?.onFail(JSONObject(gSon.toJson(data)))
            }
        })
    }

    companion object {
        private const val TAG = "NativeViewContainer"
    }
}
