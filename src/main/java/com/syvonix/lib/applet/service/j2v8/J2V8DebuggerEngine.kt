/*
 * Runs a J2V8 JavaScript runtime on its own handler thread and bridges it to a DevTools-style
 * debugger. The constructor loads the native library and creates a main-thread handler that reacts
 * to integer message codes: DevTools traffic, V8 output, a request to start V8, debugger
 * enablement and disconnect. When MSG_INIT_V8 arrives, initV8 starts the thread, then queues
 * runtime creation, messenger binding and engine initialization there in that order.
 * Script-loading calls re-post themselves on the main handler every 20 ms until the runtime, and
 * for most of them the debugger, is ready; buffer calls are posted straight to the V8 thread.
 */
package com.syvonix.lib.applet.service.j2v8

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.webkit.ValueCallback
import androidx.annotation.Keep
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.script.registry.ScriptUrlRegistry
import com.syvonix.lib.applet.debugger.inspector.DebugMessageBus
import com.syvonix.lib.applet.debugger.inspector.DevToolsMethods
import com.syvonix.lib.applet.debugger.inspector.RuntimeMessageFilter
import com.syvonix.lib.applet.debugger.inspector.V8Messenger
import com.syvonix.lib.applet.debugger.remote.RemoteDebugManager
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.initUserAgent
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.utils.J2V8Library
import com.syvonix.lib.applet.utils.StorageUtil
import org.json.JSONObject

@Keep
@SuppressLint("UnsafeDynamicallyLoadedCode")
open class J2V8DebuggerEngine : J2V8Engine {
    /**
     * Created in initV8; every runtime call in this class is posted through it so the runtime is
     * used on the thread that created it.
     */
    lateinit var v8ThreadHandler: Handler
    lateinit var v8Messenger: V8Messenger

    private var mainHandler: Handler? = null

    /**
     * Set only when the main handler receives MSG_DEBUGGER_ENABLE; it gates script loading and
     * package injection but not evaluateJavascript.
     */
    private var isDebuggerEnabled = false
    /**
     * Becomes true on the V8 thread only after init and preLoadService have finished, and is
     * cleared again in onDestroy.
     */
    private var isV8Initialized = false

    lateinit var handlerThread: HandlerThread

    constructor(appService: AppService) : super(appService) {
        try {
            // If loading or initHandler throws, mainHandler stays null, so no message codes are
            // handled and the delayed retries below are silently skipped.
            System.load(StorageUtil.getLibraryPath(activity.applicationContext, J2V8Library.soName()))
            initHandler()
        } catch (e: Throwable) {
            FLog.e(TAG, "load j2v8 so failed", e)
        }
    }

    private fun initHandler() {
        // Bound to the main looper and handed to RemoteDebugManager in init for remote debug apps;
        // each message code comes from the companion object.
        mainHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    MSG_FROM_DEV_TOOL -> {
                        // msg.obj must be a String for codes 1 and 2, or the cast throws on the
                        // main thread.
                        onReceivedMessageFromDevTools(msg.obj as String)
                    }
                    MSG_FROM_V8 -> {
                        DebugMessageBus.instance.sendToDevTools(msg.obj as String)
                    }
                    MSG_INIT_V8 -> {
                        initV8()
                    }
                    MSG_DEBUGGER_ENABLE -> {
                        isDebuggerEnabled = true
                    }
                    MSG_ON_DISCONNECT -> {
                        DebugMessageBus.instance.disconnect()
                    }
                }
            }
        }
    }

    private fun initV8() {
        // Each call starts a fresh thread; the two posts below run in FIFO order, so the runtime
        // and messenger exist before init uses v8.
        handlerThread = HandlerThread("v8Thread")
        handlerThread.start()
        v8ThreadHandler = object : Handler(handlerThread.looper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == MSG_FROM_DEV_TOOL_V8_HANDLER) {
                    v8Messenger.sendRaw(msg.obj as String)
                }
            }
        }

        // Registered on the main thread, before the runtime exists.
        DebugMessageBus.register(ScriptUrlRegistry(this@J2V8DebuggerEngine))
        v8ThreadHandler.post {
            v8 = V8.createV8RuntimeForSyvonix(
                    null,
                    StorageUtil.getLibraryPath(
                        activity.applicationContext, J2V8Library.soName()
                    )
            )
            v8Messenger = V8Messenger(v8, mainHandler)
            DebugMessageBus.instance.bind(v8Messenger, v8ThreadHandler)
        }

        // The user agent is resolved here on the main thread, where the WebView is touched, and
        // only the resulting string is captured by the posted task.
        var userAgent = FinAppEnv.userAgent
        if (TextUtils.isEmpty(FinAppEnv.userAgent)) {
            finAppDataSource.webView.initUserAgent()
            userAgent = FinAppEnv.userAgent
        }
        v8ThreadHandler.post {
            init(v8, userAgent)
            preLoadService()
            isV8Initialized = true
        }
    }

    /**
     * Routes one DevTools message: ignored Runtime calls are dropped, the V8 method goes to the
     * messenger, and everything else is forwarded raw to the V8 thread.
     */
    private fun onReceivedMessageFromDevTools(message: String) {
        // An empty string is dropped; malformed JSON or a missing "method" key makes JSONObject
        // throw here.
        if (message == "") return
        val messageJson = JSONObject(message)
        val method = messageJson.getString("method")
        if (method.startsWith("Runtime")) {
            if (method == RuntimeMessageFilter.instance.getIgnoredMethod()) return
        }
        // This method is answered by the messenger and returns early; optLong yields 0 when "id"
        // is absent.
        if (method == DevToolsMethods.getV8Method()) {
            val id = messageJson.optLong("id")
            v8Messenger.dispatchMessage(id, method, messageJson.optJSONObject("params"))
            return
        }
        // Page, Network and Debugger methods are handed to the bus and then still fall through to
        // the raw forward below.
        if (method == DevToolsMethods.getPageMethod()) {
            DebugMessageBus.instance.handleMethod(method, messageJson)
        }
        if (method == DevToolsMethods.getNetworkMethod()) {
            DebugMessageBus.instance.handleMethod(method, messageJson)
        }
        if (method == DevToolsMethods.getDebuggerMethod()) {
            DebugMessageBus.instance.handleMethod(method, messageJson)
        }
        // Delivered to the V8 thread handler, which passes the unparsed text to
        // v8Messenger.sendRaw.
        v8ThreadHandler.sendMessage(v8ThreadHandler.obtainMessage(MSG_FROM_DEV_TOOL_V8_HANDLER, message))
    }

    override fun evaluateJavascript(js: String, callback: ValueCallback<String>?) {
        // Waits only for the runtime; for example a call made before init re-posts itself every 20
        // ms until isV8Initialized turns true.
        if (isV8Initialized) {
            v8ThreadHandler.post {
                super.evaluateJavascript(js, callback)
            }
        } else {
            // Retry until the V8 runtime is ready.
            mainHandler?.postDelayed({
                evaluateJavascript(js, callback)
            }, 20)
        }
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    override fun init(params: Bundle) {
        super.init(params)
        // Only the "remoteDebug" app type starts a remote session, using the channel id and url,
        // either of which may be null.
        if (finAppInfo.appType == "remoteDebug") {
            val debugInfo = finAppInfo.debugInfo
            RemoteDebugManager.start(
                    activity,
                    debugInfo?.channelId,
                    debugInfo?.url
            )
            mainHandler?.let { RemoteDebugManager.setMainHandler(it) }
        }
    }

    override fun injectPackageJss(result: List<Package>) {
        // Keeps re-posting every 20 ms until both the runtime and the debugger flag are set, so
        // nothing is injected while the debugger is not enabled.
        if (isV8Initialized && isDebuggerEnabled) {
            v8ThreadHandler.post {
                super.injectPackageJss(result)
            }
        } else {
            mainHandler?.postDelayed({
                injectPackageJss(result)
            }, 20)
        }
    }

    override fun loadJavaScript(js: String) {
        if (isV8Initialized && isDebuggerEnabled) {
            v8ThreadHandler.post {
                super.loadJavaScript(js)
            }
        } else {
            mainHandler?.postDelayed({
                loadJavaScript(js)
            }, 20)
        }
    }

    override fun loadJavaScript(js: String, url: String) {
        if (isV8Initialized && isDebuggerEnabled) {
            v8ThreadHandler.post {
                super.loadJavaScript(js, url)
            }
        } else {
            mainHandler?.postDelayed({
                loadJavaScript(js, url)
            }, 20)
        }
    }

    /**
     * These buffer calls do no readiness check, so initV8 must have run first or reading the
     * lateinit handler throws.
     */
    override fun injectBigDataBuffer(target: String, buffer: ByteArray, offset: Int, length: Int) {
        v8ThreadHandler.post {
            super.injectBigDataBuffer(target, buffer, offset, length)
        }
    }

    override fun injectArrayBufferMap(target: String, map: Map<String, Any>, encoding: String, id: String) {
        v8ThreadHandler.post {
            super.injectArrayBufferMap(target, map, encoding, id)
        }
    }

    override fun injectArrayBufferTriple(target: String, tripleList: List<Triple<String, Any, String>>, id: String) {
        v8ThreadHandler.post {
            super.injectArrayBufferTriple(target, tripleList, id)
        }
    }

    /**
     * Posted rather than run inline so allocation happens on the runtime's thread, in order with
     * earlier posted injections.
     */
    override fun createBigDataBuffer(size: Int) {
        v8ThreadHandler.post {
            super.createBigDataBuffer(size)
        }
    }

    override fun releaseBigDataBuffer() {
        v8ThreadHandler.post {
            super.releaseBigDataBuffer()
        }
    }

    @Keep
    override fun createAudioDataBuffer(size: Int) {
        v8ThreadHandler.post {
            super.createAudioDataBuffer(size)
        }
    }

    @Keep
    override fun injectAudioDataBuffer(target: String, buffer: ByteArray, isLast: Boolean) {
        v8ThreadHandler.post {
            super.injectAudioDataBuffer(target, buffer, isLast)
        }
    }

    @Keep
    override fun releaseAudioDataBuffer() {
        v8ThreadHandler.post {
            super.releaseAudioDataBuffer()
        }
    }

    /**
     * Ordering with createZipDataBuffer holds because both are posted to the same looper.
     */
    override fun createZipDataBuffer(key: String, size: Int) {
        v8ThreadHandler.post {
            super.createZipDataBuffer(key, size)
        }
    }

    override fun releaseZipDataBuffer() {
        v8ThreadHandler.post {
            super.releaseZipDataBuffer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The close call is posted so it runs on the V8 thread that created the runtime, after
        // the pending tasks are dropped; a runtime whose creation was dropped has none to close.
        if (::v8ThreadHandler.isInitialized) {
            v8ThreadHandler.removeCallbacksAndMessages(null)
            v8ThreadHandler.post {
                try {
                    v8.close()
                } catch (e: UninitializedPropertyAccessException) {
                }
            }
        }
        // quitSafely lets the already-queued close task run before the looper stops; if initV8
        // never ran, the lateinit access throws and is logged here.
        try {
            handlerThread.quitSafely()
        } catch (t: Throwable) {
            FLog.e(TAG, "quit handler", t)
        }
        // Drops pending 20 ms retries so they do not re-queue work on a destroyed engine.
        mainHandler?.removeCallbacksAndMessages(null)
        isV8Initialized = false
    }

    /**
     * These task-scheduling entry points throw for any caller in this engine.
     */
    override fun cancel(task: Runnable) {
        throw UnsupportedOperationException("Not support yet")
    }

    override fun post(task: Runnable) {
        throw UnsupportedOperationException("Not support yet")
    }

    override fun postDelay(delayMillis: Long, task: Runnable) {
        throw UnsupportedOperationException("Not support yet")
    }

    companion object {
        private const val TAG = "J2V8DebuggerEngine"
        /**
         * Codes 1 to 5 are handled by the main handler; MSG_FROM_DEV_TOOL_V8_HANDLER is handled
         * only by the V8 thread handler.
         */
        const val MSG_FROM_DEV_TOOL = 1
        const val MSG_FROM_V8 = 2
        const val MSG_INIT_V8 = 3
        const val MSG_DEBUGGER_ENABLE = 4
        const val MSG_ON_DISCONNECT = 5
        const val MSG_FROM_DEV_TOOL_V8_HANDLER = 6
    }
}
