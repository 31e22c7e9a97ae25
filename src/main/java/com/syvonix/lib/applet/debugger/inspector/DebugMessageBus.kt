/*
 * Relays inspector traffic between V8 and the remote developer tool through one shared instance.
 * bind supplies the inspector session and its thread's handler. sendToDevTools forwards V8's
 * output through RemoteDebugManager, and first records each parsed script's url in the registry
 * given to register. handleMethod tells RemoteDebugManager when Debugger.enable arrives.
 * disconnect purges tool messages still queued for V8 and unbinds. The fields are volatile so a
 * write on one thread is seen by readers on another.
 */
package com.syvonix.lib.applet.debugger.inspector

import android.os.Handler
import com.syvonix.lib.applet.debugger.remote.RemoteDebugManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.script.registry.ScriptUrlRegistry
import com.syvonix.lib.applet.service.j2v8.J2V8DebuggerEngine
import org.json.JSONObject

/**
 * Carries the remote-debug messages between the developer tool (through RemoteDebugManager) and
 * the V8 inspector of the debugger engine.
 */
class DebugMessageBus private constructor() {

    /**
     * Doubles as the bound flag: while it is null, sendToDevTools drops every message.
     */
    @Volatile
    private var messenger: V8Messenger? = null

    /**
     * Kept only so disconnect can remove the tool messages still queued on the inspector's thread.
     */
    @Volatile
    private var v8Handler: Handler? = null

    /**
     * Null until register is called, and while it is null noteScriptUrl records nothing.
     */
    @Volatile
    private var scriptUrlRegistry: ScriptUrlRegistry? = null

    /**
     * Binds the inspector session, and the handler of the thread it runs on.
     */
    fun bind(messenger: V8Messenger, v8Handler: Handler) {
        this.messenger = messenger
        this.v8Handler = v8Handler
    }

    /**
     * Sends one message of the inspector to the developer tool. A parsed script's url goes into
     * the registered ScriptUrlRegistry under its script id.
     */
    fun sendToDevTools(message: String) {
        if (messenger == null) {
            FLog.w(TAG, "no inspector bound, message dropped")
            return
        }
        // Runs before the send, so the url is recorded even when RemoteDebugManager has no socket
        // and drops the text.
        noteScriptUrl(message)
        RemoteDebugManager.instance.send(message)
    }

    /**
     * Sees a method of the developer tool before it goes to V8. Once the tool enables the
     * debugger, the engine may load its scripts.
     */
    fun handleMethod(method: String, message: JSONObject) {
        FLog.d(TAG, "handleMethod $method, id ${message.optLong("id")}")
        if (method == DevToolsMethods.getDebuggerMethod()) {
            RemoteDebugManager.instance.onDebuggerEnabled()
        }
    }

    /**
     * The developer tool is gone: its messages still waiting for V8 are dropped and the inspector
     * is unbound.
     */
    fun disconnect() {
        // Tool messages queued under MSG_FROM_DEV_TOOL_V8_HANDLER but not yet handled are removed,
        // so none of them reaches the inspector after unbinding.
        v8Handler?.removeMessages(J2V8DebuggerEngine.MSG_FROM_DEV_TOOL_V8_HANDLER)
        messenger = null
        v8Handler = null
    }

    private fun noteScriptUrl(message: String) {
        val registry = scriptUrlRegistry ?: return
        // Text that is not a JSON object is skipped here, but sendToDevTools still forwards it.
        val json = try {
            JSONObject(message)
        } catch (e: Exception) {
            return
        }
        // For {"method":"Debugger.scriptParsed","params":{"scriptId":"7","url":"a.js"}} this calls
        // putScriptUrl("7", "a.js"); any other method is ignored.
        if (json.optString("method") == SCRIPT_PARSED) {
            val params = json.optJSONObject("params") ?: return
            registry.putScriptUrl(params.optString("scriptId"), params.optString("url"))
        }
    }

    companion object {
        private const val TAG = "DebugMessageBus"
        private const val SCRIPT_PARSED = "Debugger.scriptParsed"

        @JvmStatic
        val instance = DebugMessageBus()

        /**
         * Gives the bus the registry that learns the url of each script V8 parses.
         */
        @JvmStatic
        fun register(registry: ScriptUrlRegistry) {
            instance.scriptUrlRegistry = registry
        }
    }
}
