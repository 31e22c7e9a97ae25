/*
 * Holds at most one WebSocket to the developer tool and turns its events into messages for the
 * debugger engine's handler. start or configWebServiceBridge opens the socket, and setMainHandler
 * names the handler. MSG_INIT_V8 is posted by whichever of the open callback and setMainHandler
 * comes second. It is posted only once for the life of the manager, because isInitPosted is never
 * reset. A close or failure of the current socket clears it and posts MSG_ON_DISCONNECT.
 */
package com.syvonix.lib.applet.debugger.remote

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.webkit.WebView
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.j2v8.J2V8DebuggerEngine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The connection of a "remoteDebug" applet to the developer tool: a WebSocket to the debug url,
 * with the channel id as the query parameter "channelId".
 *
 * For the J2V8 debugger engine, what the socket does goes to the engine's main handler as its
 * MSG_* codes: open gives MSG_INIT_V8 (once), each text message MSG_FROM_DEV_TOOL with the text as
 * obj, and a close or failure MSG_ON_DISCONNECT. The engine answers through [send].
 */
class RemoteDebugManager private constructor() {

    private val client by lazy { OkHttpClient() }

    /**
     * Set by connect on the caller's thread and cleared by onDisconnected on OkHttp's thread,
     * while send reads it from any thread.
     */
    @Volatile
    private var webSocket: WebSocket? = null

    /**
     * Until setMainHandler is called, socket messages are dropped and MSG_INIT_V8 waits.
     */
    @Volatile
    private var mainHandler: Handler? = null

    /**
     * isOpen and isInitPosted are only read or written while the manager's lock is held.
     */
    private var isOpen = false
    private var isInitPosted = false

    /**
     * For the web view engine: lets the developer tool inspect the service's web view, and
     * connects to the channel.
     */
    fun configWebServiceBridge(activity: Activity, channelId: String?, url: String?) {
        activity.runOnUiThread {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        connect(channelId, url)
    }

    /**
     * Sends [message] to the developer tool; dropped when not connected.
     */
    internal fun send(message: String) {
        val socket = webSocket
        if (socket == null) {
            FLog.w(TAG, "not connected, message dropped")
            return
        }
        socket.send(message)
    }

    /**
     * The developer tool enabled the debugger: the engine may load its scripts.
     */
    internal fun onDebuggerEnabled() {
        mainHandler?.sendEmptyMessage(J2V8DebuggerEngine.MSG_DEBUGGER_ENABLE)
    }

    private fun connect(channelId: String?, url: String?) {
        // A null or blank url opens nothing and leaves any current socket as it was.
        if (url.isNullOrBlank()) {
            FLog.w(TAG, "no remote debug url")
            return
        }
        val target = Uri.parse(url).buildUpon()
            .appendQueryParameter("channelId", channelId.orEmpty())
            .build()
            .toString()
        // OkHttp throws IllegalArgumentException for a url it cannot parse or whose scheme is not
        // http, https, ws or wss; the old socket is then kept.
        val request = try {
            Request.Builder().url(target).build()
        } catch (e: IllegalArgumentException) {
            FLog.e(TAG, "bad remote debug url $url", e)
            return
        }
        // The earlier socket is cancelled before the new one replaces it; once it is replaced, its
        // close or failure callbacks fail the identity check in onDisconnected.
        webSocket?.cancel()
        webSocket = client.newWebSocket(request, listener)
    }

    /**
     * Reached from OkHttp's thread through onOpen and from the thread that calls setMainHandler,
     * so checking and setting isInitPosted must be atomic for MSG_INIT_V8 to be posted once.
     */
    @Synchronized
    private fun postInitIfReady() {
        val handler = mainHandler ?: return
        // If the socket opens before a handler is set, onOpen's call returns early and
        // setMainHandler posts later; if the handler comes first, onOpen posts.
        if (isOpen && !isInitPosted) {
            isInitPosted = true
            handler.sendEmptyMessage(J2V8DebuggerEngine.MSG_INIT_V8)
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            FLog.d(TAG, "connected")
            // Locks the manager itself, the same monitor postInitIfReady holds, since a plain this
            // here would mean the listener.
            synchronized(this@RemoteDebugManager) {
                isOpen = true
            }
            postInitIfReady()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            mainHandler?.obtainMessage(J2V8DebuggerEngine.MSG_FROM_DEV_TOOL, text)?.sendToTarget()
        }

        // Answers the peer's close with the same code so the close handshake finishes and onClosed
        // follows.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            FLog.d(TAG, "closed $code $reason")
            onDisconnected(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            FLog.e(TAG, "connection failed", t)
            onDisconnected(webSocket)
        }
    }

    private fun onDisconnected(socket: WebSocket) {
        synchronized(this) {
            // A socket that connect has already replaced is ignored, so its late callback neither
            // clears the new socket nor reports a disconnect.
            if (webSocket !== socket) {
                return
            }
            webSocket = null
            isOpen = false
        }
        mainHandler?.sendEmptyMessage(J2V8DebuggerEngine.MSG_ON_DISCONNECT)
    }

    companion object {
        private const val TAG = "RemoteDebugManager"

        @JvmStatic
        val instance by lazy { RemoteDebugManager() }

        /**
         * Connects the debugger engine of [activity] to the developer tool.
         */
        @JvmStatic
        fun start(activity: Activity, channelId: String?, url: String?) {
            FLog.d(TAG, "start ${activity.localClassName} on channel $channelId")
            // activity is only used for the log line; unlike configWebServiceBridge, this does not
            // turn on web view debugging.
            instance.connect(channelId, url)
        }

        /**
         * Where the MSG_* codes go; MSG_INIT_V8 is posted now if the tool is already connected.
         */
        @JvmStatic
        fun setMainHandler(handler: Handler) {
            instance.mainHandler = handler
            instance.postInitIfReady()
        }
    }
}
