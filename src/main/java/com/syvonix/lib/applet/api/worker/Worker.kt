/*
 * Runs one mini-app worker script in its own FinWebView page and relays messages between that page
 * and the app service. Construction builds a small HTML shell that loads the worker framework
 * script and the given source, then loads the shell with a base URL in the mini-app source
 * directory. Messages from the worker arrive through the bridge's postWorkerMessage call and go to
 * the app service tagged with workerId. Messages to the worker go through sendMessage and wait in
 * a queue until the page has finished loading.
 */
package com.syvonix.lib.applet.api.worker

import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.tbs.IWebView
import com.syvonix.lib.applet.tbs.WebViewClient
import com.syvonix.lib.applet.utils.AppHandler
import com.syvonix.lib.applet.utils.AssetUtil
import com.syvonix.lib.applet.utils.FileDigest
import org.json.JSONObject
import java.io.File
import java.util.Collections
import java.util.LinkedList

internal class Worker(
    private val activity: FinAppHomeActivity,
    private val workerId: Long,
    source: String,
    val listener: WorkerListener
) {

    /**
     * Created on first use, which happens in init through setupWebView.
     */
    private val webView by lazy { FinWebView(activity) }

    /**
     * Until this is true, sendMessage queues deliveries instead of evaluating JavaScript.
     */
    private var pageFinished = false

    /**
     * FIFO of deliveries requested before the page finished; the wrapper synchronizes each add and
     * remove.
     */
    private val postWorkerMsgTasks by lazy {
        Collections.synchronizedList(
            LinkedList<Runnable>()
        )
    }

    /**
     * Only the two-argument invoke acts; every other entry point ignores its input.
     */
    private val jsBridge = object : IBridge {
        override fun invoke(name: String, param: String?, callbackId: String) = Unit

        override fun publish(name: String, data: String, callbackId: String) = Unit

        override fun callback(name: String, data: String) = Unit

        override fun invoke(name: String, param: String?): String? {
            // The payload is stamped with this worker's id, e.g. {"data":1} becomes
            // {"data":1,"workerId":7} for worker 7; sendMessage strips the same key from messages
            // going the other way.
            if (param != null && name == "postWorkerMessage") {
                val json = JSONObject(param)
                json.put("workerId", workerId)
                AppHandler.getHandler().post {
                    appService().subscribeHandler(
                        "onWorkerMessage",
                        json.toString()
                    )
                }
            }
            return null
        }

        override fun webInvoke(name: String, param: String, callbackId: String) = Unit

        override fun webCallback(name: String, data: String) = Unit

        override fun webPublish(name: String, data: String, callbackId: String) = Unit
    }

    private fun appService(): AppService {
        return activity.finAppletContainer.getAppService()
    }

    init {
        val html =
            """
            <!DOCTYPE html>
            <html>
            <head>
              <meta name="content-type" content="text/html; charset=utf-8">
              <meta http-equiv="Content-Type" content="text/html; charset=utf-8" />
              <meta id="viewport" name="viewport" content="width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1,minimum-scale=1,viewport-fit=cover">
              <script charset="utf-8" src="../../../framework/script/worker.js" type="text/javascript"></script>
              <script charset="utf-8" src="$source" type="text/javascript"></script>
            </head>
            <body>
                Worker
            </body>
            </html>
        """
        setupWebView()
        // The trailing separator makes the base a directory, so the relative script paths in the
        // shell resolve under the mini-app source path.
        val baseUrl = FileDigest.getFileUrl(activity.mAppConfig.getMiniAppSourcePath(activity)) + File.separator
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
    }

    private fun setupWebView() {
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(
            webView: IWebView,
            url: String?
        ) {
            super.onPageFinished(webView, url)
            // The flag is set after onWorkerReady, so messages sent from that callback are still
            // queued. The drain below then delivers them in the order sendMessage received them.
            listener.onWorkerReady()
            pageFinished = true
            while (postWorkerMsgTasks.isNotEmpty()) {
                postWorkerMsgTasks.removeAt(0).run()
            }
        }

        override fun shouldInterceptRequest(
            webView: IWebView,
            url: String?
        ): WebResourceResponse? {
            val config = activity.mAppConfig
            val miniAppSource = config.getMiniAppSourcePath(activity)
            if (url != null) {
                val frameworkFolder = config.getFrameworkDir(activity).absolutePath
                val streamLoadFramework = AssetUtil.isStreamLoadFramework(finAppInfo(), activity)
                // Framework files other than service.html come from the stream-load framework
                // file, but only when stream loading is enabled and that file exists with nonzero
                // length. In every other case the WebView's default loading applies.
                if (url.startsWith(frameworkFolder) && !url.endsWith("service.html") && streamLoadFramework) {
                    val frameworkFile = config.getStreamLoadFrameworkFile(activity)
                    return if (frameworkFile.exists() && frameworkFile.length() > 0) {
                        AssetUtil.loadStreamFrameworkResource(activity, url, config)
                    } else {
                        super.shouldInterceptRequest(webView, url)
                    }
                } else if (url.startsWith(miniAppSource) && AppletCacheManager.isCached(config.appId)) {
                    return AssetUtil.loadMiniAppResource(activity, url, config)
                } else {
                    super.shouldInterceptRequest(webView, url)
                }
            }
            return super.shouldInterceptRequest(webView, url)
        }
        })
        webView.setJsHandler(jsBridge)
    }

    fun sendMessage(msg: JSONObject) {
        // workerId is removed before delivery, so the worker script gets the payload without the
        // tag.
        val onWorkerMessage = { message :JSONObject ->
            message.remove("workerId")
            dispatchToWebView(
                "onWorkerMessage",
                message
            )
        }
        if (!pageFinished) {
            postWorkerMsgTasks.add(Runnable {
                onWorkerMessage(msg)
            })
        } else {
            onWorkerMessage(msg)
        }
    }

    private fun dispatchToWebView(event: String, payload: JSONObject) {
        // The payload's JSON text is spliced in as an object literal, e.g. onWorkerMessage with
        // {"a":1} yields subscribeHandler('onWorkerMessage', {"a":1}).
        webView.evaluateJavascript(
            "javascript:window.WorkerBridge.subscribeHandler('$event', $payload)",
            null
        )
    }

    /** Releases the worker's page, its bridge and its JS engine. */
    fun destroy() {
        webView.destroy()
    }

    fun finAppInfo(): FinAppInfo {
        return activity.finAppletContainer.getFinAppInfo()
    }

    /**
     * Called from onPageFinished, before queued messages are delivered.
     */
    interface WorkerListener {
        fun onWorkerReady()
    }
}
