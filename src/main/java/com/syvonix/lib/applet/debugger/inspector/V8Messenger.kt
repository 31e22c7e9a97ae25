/*
 * Wraps the inspector of one V8 runtime. Building it starts the inspector with a listener that
 * posts each outgoing message to mainHandler. It also keeps a handler on the building thread so
 * work can return there. sendRaw calls the inspector directly and so must already be on that
 * thread. dispatchMessage serializes its fields on the caller's thread, then posts sendRaw to the
 * runtime's thread.
 */
package com.syvonix.lib.applet.debugger.inspector

import android.os.Handler
import android.os.Looper
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.service.j2v8.J2V8DebuggerEngine
import org.json.JSONObject

/**
 * The DevTools inspector session of one V8 runtime. It is made on the runtime's thread, and
 * messages go to the inspector on that thread; what the inspector sends goes to [mainHandler] as
 * J2V8DebuggerEngine.MSG_FROM_V8 with the JSON text as obj (dropped when there is no handler).
 */
class V8Messenger(private val v8: V8, private val mainHandler: Handler?) {

    /**
     * Captures the looper of the thread that builds this object, so dispatchMessage's posts run
     * there; if that thread has no looper, the main looper is used instead.
     */
    private val v8Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    init {
        v8.startInspector { message ->
            mainHandler?.obtainMessage(J2V8DebuggerEngine.MSG_FROM_V8, message)?.sendToTarget()
        }
    }

    /**
     * Hands [message] to the inspector as it is. Call on the runtime's thread.
     */
    fun sendRaw(message: String) {
        v8.dispatchInspectorMessage(message)
    }

    /**
     * Hands the inspector a message rebuilt from [id], [method] and [params] only; callable from
     * any thread.
     */
    fun dispatchMessage(id: Long, method: String, params: JSONObject?) {
        // putOpt leaves out params when they are null, so id 3 with Runtime.evaluate and no params
        // becomes {"id":3,"method":"Runtime.evaluate"}.
        val message = JSONObject()
            .put("id", id)
            .put("method", method)
            .putOpt("params", params)
            .toString()
        v8Handler.post {
            sendRaw(message)
        }
    }
}
