/*
 * Gives a J2V8 engine its own looper thread. init starts the thread, fetches the user agent, then
 * posts one task that builds the runtime, binds it and preloads the service. runOnJsThread, post,
 * postDelay and cancel all route to that thread's handler. A flag written only on that thread
 * decides whether queued runtime work runs or is dropped, and destroy closes the runtime last.
 */
package com.syvonix.lib.applet.service.j2v8

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import androidx.annotation.Keep
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.initUserAgent
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.utils.J2V8Library
import com.syvonix.lib.applet.utils.StorageUtil

/**
 * J2V8 engine whose runtime lives on its own HandlerThread: init makes the runtime there and
 * preloads the service, and every runtime call and posted task runs there, in order.
 *
 * If the runtime can't be made (no native V8), the failure is logged and runtime calls are
 * dropped; posted tasks still run on the thread.
 */
@Keep
class J2V8AsyncEngine(appService: AppService) : J2V8Engine(appService) {

    /**
     * A HandlerThread can be started only once, so init must not be called twice on an engine.
     */
    private val handlerThread = HandlerThread("v8Thread")
    private var v8ThreadHandler: Handler? = null

    @Volatile
    private var isV8Initialized = false

    override fun init(args: Bundle) {
        super.init(args)
        handlerThread.start()
        val handler = Handler(handlerThread.looper)
        v8ThreadHandler = handler

        var userAgent = FinAppEnv.userAgent
        // Fetched before posting, so any WebView that initUserAgent needs is used on the thread
        // calling init, not on the V8 thread.
        if (TextUtils.isEmpty(userAgent)) {
            finAppDataSource.webView.initUserAgent()
            userAgent = FinAppEnv.userAgent
        }
        handler.post {
            var runtime: V8? = null
            try {
                runtime = V8.createV8RuntimeForSyvonix(
                    null,
                    StorageUtil.getLibraryPath(activity.applicationContext, J2V8Library.soName())
                )
                init(runtime, userAgent)
                isV8Initialized = true
            } catch (e: Throwable) {
                FLog.e(TAG, "create V8 runtime failed", e)
                // A runtime made before the failing step is closed, and the flag stays false.
                runtime?.close()
            }
            if (isV8Initialized) {
                // Its script runs go through runOnJsThread, so they queue behind this task.
                preLoadService()
            }
        }
    }

    override fun runOnJsThread(task: () -> Unit) {
        val handler = v8ThreadHandler
        if (handler == null) {
            FLog.w(TAG, "engine not initialized, call dropped")
            return
        }
        handler.post {
            // The creation task was posted first, so any task queued later sees its final outcome.
            if (isV8Initialized) {
                task()
            } else {
                FLog.w(TAG, "no V8 runtime, call dropped")
            }
        }
    }

    override fun post(r: Runnable) {
        // Before init this silently does nothing.
        v8ThreadHandler?.post(r)
    }

    override fun postDelay(delay: Long, r: Runnable) {
        v8ThreadHandler?.postDelayed(r, delay)
    }

    override fun cancel(r: Runnable) {
        v8ThreadHandler?.removeCallbacks(r)
    }

    /**
     * Pending calls are dropped; the runtime is closed on its thread, which then ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        val handler = v8ThreadHandler ?: return
        handler.removeCallbacksAndMessages(null)
        // quitSafely still delivers this close, which is already queued; later posts to the ended
        // looper go nowhere.
        handler.post {
            if (isV8Initialized) {
                isV8Initialized = false
                v8.close()
            }
        }
        handlerThread.quitSafely()
    }

    companion object {
        private const val TAG = "J2V8AsyncEngine"
    }
}
