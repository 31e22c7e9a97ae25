/*
 * Hosts a game applet in one FrameLayout that holds the service's page web view, and carries
 * messages between native code and the page's JavaScript. refresh() configures the web view,
 * registers the lifecycle observer, loads the game frame HTML and attaches the view to the
 * container. Page-side publishes arrive at jsBridge, and the service-ready event is forwarded to
 * homeController. onGameServiceReady reads game.json, then injects game.js either at once or after
 * the layout settles through ResizeListener. Native-to-page messages are
 * ServiceJSBridge.subscribeHandler calls, and gameJsInjected decides whether the lifecycle
 * observer sends foreground and background events.
 */
package com.syvonix.lib.applet.main.game

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.widget.FrameLayout

import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.lifecycle.LifecycleListener
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.tbs.IWebView
import com.syvonix.lib.applet.tbs.WebViewClient
import com.syvonix.lib.applet.utils.AppHandler
import com.syvonix.lib.applet.utils.AssetUtil
import com.syvonix.lib.applet.utils.PhysicalSize
import com.syvonix.lib.applet.utils.toFileUrl

import org.json.JSONObject

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.net.URLConnection
import java.util.HashMap

class GameWebViewContainer(
    activity: FinAppHomeActivity,
    private val apisManager: ApisManager
) : BaseHomePresenter(activity) {

    companion object {
        private const val TAG = "WebViewContainer"
    }

    /**
     * Root view handed out by getRootView; whether webView is one of its children is how
     * isTabBarVisible and refresh tell that setup has already run.
     */
    private val container: ViewGroup = FrameLayout(activity)

    /**
     * Resolved on first access from the service core rather than created here, so every member of
     * this class works on that one shared instance.
     */
    val webView: FinPageWebView by lazy {
        activity.finAppletContainer.getAppService().getServiceCore().getPageWebView()
    }

    /**
     * Set only after the game.js script tag has been loaded; the lifecycle observer checks it so
     * that foreground and background events are never sent before the game script is present.
     */
    private var gameJsInjected = false

    /**
     * Always posts to the main handler, so the evaluation is queued rather than run inline, even
     * when called from the main thread; the callback receives the result later.
     */
    override fun evaluateJavascript(js: String, callback: ValueCallback<String>?) {
        AppHandler.getMainHandler().post {
            webView.evaluateJavascript(js, callback)
        }
    }

    /**
     * Passes view id 0 to the onLoadSubPackageTaskStateChange handler; for example, taskId 3 and
     * moduleName "a" give args {"taskId":3,"state":<state>,"moduleName":"a"}.
     */
    override fun setTabBadge(taskId: Int, moduleName: String, state: String) {
        loadSubscribeHandlerScript(
            webView, "onLoadSubPackageTaskStateChange", JSONObject()
                .put("taskId", taskId).put("state", state).put("moduleName", moduleName)
                .toString(),
            0
        )
    }

    /**
     * Uses the same handler with the fixed state "progressUpdate", and passes the progress and
     * byte counts through unchanged.
     */
    override fun setTabItem(
        taskId: Int,
        moduleName: String,
        progress: Int,
        totalBytesWritten: Int,
        totalBytesExpectedToWrite: Int
    ) {
        loadSubscribeHandlerScript(
            webView, "onLoadSubPackageTaskStateChange", JSONObject()
                .put("taskId", taskId)
                .put("moduleName", moduleName)
                .put("state", "progressUpdate")
                .put("progress", progress)
                .put("totalBytesWritten", totalBytesWritten)
                .put("totalBytesExpectedToWrite", totalBytesExpectedToWrite)
                .toString(),
            0
        )
    }

    override fun loadJsFile(jsFile: File) {
        // A missing path or a directory is ignored without notice; otherwise the whole file is
        // read into memory as text and run.
        if (jsFile.exists() && jsFile.isFile) {
            webView.loadJavaScript(jsFile.readText())
        }
    }

    override fun publishEvent(event: String, params: String) {
        // Passes the web view's own id as the third argument, whereas the tab methods pass 0.
        loadSubscribeHandlerScript(webView, event, params, webView.viewId)
    }

    /**
     * Captures no pixels: the result is the app avatar loaded through ImageLoader, or null at once
     * when there is no avatar URL.
     */
    override fun captureScreenshot(flag: Boolean, onGet: (Bitmap?) -> Unit) {
        val avatarUrl = activity.mFinAppInfo.appAvatar
        if (avatarUrl.isNullOrEmpty()) {
            onGet(null)
            return
        }

        ImageLoader.get(activity)
            .load(avatarUrl, AvatarCallback(onGet))
    }

    /**
     * Becomes true once refresh has attached the web view to the container, and stays true while
     * it remains attached.
     */
    override fun isTabBarVisible(): Boolean {
        return container.indexOfChild(webView) >= 0
    }

    override fun getRootView(): ViewGroup {
        return container
    }

    /**
     * Defaults the third argument to 0.
     */
    override fun subscribeHandler(handlerName: String?, args: String?) {
        subscribeHandler(handlerName, args, 0)
    }

    override fun subscribeHandler(handlerName: String?, args: String?, integer: Int?) {
        loadSubscribeHandlerScript(webView, handlerName, args, integer)
    }

    override fun subscribeHandler(
        handlerName: String?,
        args: String?,
        integer: Int?,
        callback: ValueCallback<String>?
    ) {
        // Arguments are inserted raw: handlerName inside quotes, args and integer as JavaScript
        // literals, so args must already be valid JavaScript such as JSON text; a null integer
        // becomes the text null.
        val script = String.format(
            "javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)",
            handlerName,
            args,
            integer
        )
        // Goes through evaluateJavascript, so unlike loadSubscribeHandlerScript it is posted to
        // the main handler and the callback receives the result.
        evaluateJavascript(script, callback)
    }

    override fun refresh() {
        // Makes repeated calls no-ops once the web view is attached, so the observer and the page
        // load happen only once.
        if (isTabBarVisible()) return

        // Runs before the load so the client and the bridge are in place when the page starts.
        setupWebView()

        activity.lifecycleRegistry.addObserver(lifecycleObserver)

        val appConfig = activity.mAppConfig
        val pageUrl = appConfig.getMiniAppSourcePath(activity)


        // The frame HTML from the stream asset is preferred; otherwise the framework copy on disk
        // is read, which throws if that file is absent.
        val fileContent = AssetUtil.readStreamFile(
            activity,
            activity.mFinAppInfo,
            "script/game-frame.html"
        )

        val frameHtmlContent = if (fileContent != null) {
            String(fileContent, Charsets.UTF_8)
        } else {
            appConfig.getFrameworkGameFrameHtml(activity).readText()
        }

        // The base URL is the file URL of the mini-app source path plus a separator, so relative
        // references in the frame page resolve inside that directory.
        val baseUrl = pageUrl.toFileUrl() + File.separator

        //load game frame page
        webView.loadDataWithBaseURL(
            baseUrl,
            webView.wrapGameHtml(frameHtmlContent),
            "text/html",
            "UTF-8",
            null
        )

        // Attaching here is what flips isTabBarVisible to true.
        container.addView(webView)
    }

    /**
     * Runs the script directly on the caller's thread with loadJavaScript, unlike
     * evaluateJavascript above; when integer is left at its default, the third argument becomes
     * the text null.
     */
    private fun loadSubscribeHandlerScript(
        webView: FinPageWebView,
        handlerName: String?,
        args: String?,
        integer: Int? = null,
        callback: ValueCallback<String>? = null
    ) {
        val script = String.format(
            "javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)",
            handlerName,
            args,
            integer
        )
        webView.loadJavaScript(script, callback)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebView() {
        //setup game webView
        this.webView.overScrollMode = View.OVER_SCROLL_NEVER
        this.webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        this.webView.setScrollBarEnabled(false, false)
        // Pages loaded from file URLs may read other file URLs, while universal access from file
        // URLs is switched off.
        this.webView.settings.allowFileAccessFromFileURLs = true
        this.webView.settings.allowUniversalAccessFromFileURLs = false
        this.webView.settings.javaScriptEnabled = true
        // Attaches jsBridge, so calls from the page arrive at its publish, invoke and callback
        // methods.
        this.webView.setJsHandler(jsBridge)
        this.webView.setWebViewClient(object : WebViewClient() {

            override fun shouldInterceptRequest(
                view: IWebView,
                url: String?
            ): WebResourceResponse? {
                val appConfig = activity.mAppConfig
                if (url != null && url.startsWith("finfile://")) {
                    return fileResponse(
                        File(
                            appConfig.getLocalFileAbsolutePath(
                                activity,
                                url
                            )
                        )
                    )
                } else if (url != null) {
                    val frameworkDirPath = appConfig.getFrameworkDir(activity).absolutePath
                    val miniAppRootPath = appConfig.getMiniAppSourcePath(activity)
                    val streamReadEnabled =
                        AssetUtil.isStreamLoadFramework(activity.mFinAppInfo, activity)
                    // Requests under the framework directory are served from the stream framework
                    // file only when streaming is enabled and that file exists with a length above
                    // zero; otherwise default handling applies.
                    if (url.contains(frameworkDirPath) && streamReadEnabled) {
                        val streamLoadFrameworkFile =
                            appConfig.getStreamLoadFrameworkFile(activity)
                        return when {
                            streamLoadFrameworkFile.exists() && streamLoadFrameworkFile.length() > 0L -> {
                                AssetUtil.loadStreamFrameworkResource(activity, url, appConfig)
                            }
                            else -> {
                                super.shouldInterceptRequest(view, url)
                            }
                        }
                    } else if (url.contains(miniAppRootPath) &&
                        AppletCacheManager.isCached(activity.appId)
                    ) {
                        // Paths under the mini-app source directory go to the cache-backed loader
                        // only when this app is cached.
                        return AssetUtil.loadMiniAppResource(activity, url, appConfig)
                    } else {
                        super.shouldInterceptRequest(view, url)
                    }
                }
                // A null URL and any URL that no branch returned for get the default handling.
                return super.shouldInterceptRequest(view, url)
            }

            private fun fileResponse(file: File): WebResourceResponse? {
                // A missing file or a directory is logged and yields null.
                if (!file.exists() || !file.isFile) {
                    FLog.e(TAG, "file is not exists:" + file.absolutePath)
                    return null
                }
                try {
                    val webResourceResponse =
                        WebResourceResponse(
                            URLConnection.guessContentTypeFromName(file.absolutePath)
                                ?: "image/*",
                            "UTF-8",
                            FileInputStream(file)
                        )
                    // Allows any origin and turns off caching, so every request reads the file
                    // again.
                    val header = HashMap<String, String>()
                    header["Access-Control-Allow-Origin"] = "*"
                    header["Access-Control-Allow-Headers"] = "Content-Type"
                    header["Cache-Control"] = "no-store, no-cache"
                    webResourceResponse.responseHeaders = header
                    return webResourceResponse
                } catch (exception: FileNotFoundException) {
                    exception.printStackTrace()
                    return null
                }
            }

            override fun onPageStarted(webView: IWebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
                // The start and finish of the frame page are reported to the service load listener
                // as loading and loaded.
                activity.finAppletContainer.getServiceLoadListener()
                    .onServiceLoading()
            }

            override fun onPageFinished(webView: IWebView, url: String?) {
                super.onPageFinished(webView, url)
                activity.finAppletContainer.getServiceLoadListener().onServiceLoaded(null, false)
            }
        })
    }

    /**
     * Receives calls from the page. A synchronous invoke returns the apisManager result directly;
     * an asynchronous invoke passes this bridge along so results can come back through callback(),
     * which calls invokeCallbackHandler in the page.
     */
    private val jsBridge = object : IBridge {
        override fun publish(event: String?, param: String?, webViewId: String?) {
            when (event) {
                AppService.CUSTOM_EVENT_GAME_SERVICE_READY -> {
                    homeController.onGameServiceReady()
                }
                AppService.CUSTOM_EVENT_GAME_CONFIG_UPDATE -> {

                }
            }
        }

        override fun webCallback(callbackId: String?, res: String?) {
            //do nothing
        }

        override fun callback(callbackId: String?, res: String?) {
            // callbackId and res are inserted raw as JavaScript literals, so res must already be
            // valid JavaScript text.
            val script = String.format(
                "javascript:ServiceJSBridge.invokeCallbackHandler(%s,%s)",
                callbackId, res
            )
            webView.loadJavaScript(script)
        }

        override fun invoke(event: String?, param: String?): String? {
            return apisManager.invokeSync(Event(event, param))
        }

        override fun webInvoke(event: String?, param: String?, nativeViewId: String?) {
            //do nothing
        }

        override fun webPublish(event: String?, extra: String?, param: String?) {
        }

        override fun invoke(event: String?, param: String?, cbId: String?) {
            apisManager.invoke(Event(event, param, cbId), this)
        }

    }

    private val lifecycleObserver = object : LifecycleListener() {
        // Records that an interruption-begin event has been sent without its matching end, so
        // begin and end go out in pairs; for example, pause, pause, resume sends one begin and one
        // end.
        private var audioInterrupted = false

        override fun onResume() {
            webView.onResume()

            // The foreground event is sent only once game.js has been injected.
            if (gameJsInjected) {
                loadSubscribeHandlerScript(
                    webView,
                    "onAppEnterForeground",
                    JSONObject().toString(),
                    webView.viewId
                )
            }

            if (audioInterrupted) {
                loadSubscribeHandlerScript(
                    webView, "onAudioInterruptionEnd",
                    JSONObject().toString(),
                    webView.viewId
                )

                audioInterrupted = false
            }
        }

        override fun onPause() {
            webView.onPause()

            // Reports the app going to the background with mode "hang", and only after game.js has
            // been injected.
            if (gameJsInjected) {
                loadSubscribeHandlerScript(
                    webView,
                    "onAppEnterBackground",
                    JSONObject().put("mode", "hang").toString(),
                    webView.viewId
                )
            }

            if (!audioInterrupted) {
                loadSubscribeHandlerScript(
                    webView, "onAudioInterruptionBegin",
                    JSONObject().put("mode", "hang").toString(),
                    webView.viewId
                )

                audioInterrupted = true
            }
        }

        override fun onDestroy() {
            // The shared web view is destroyed before the base listener's own teardown.
            webView.destroy()
            super.onDestroy()
        }
    }

    override fun onGameServiceReady() {
        // A false result, from a missing game.json, a parse failure or applyGameConfig returning
        // false, injects game.js immediately; true defers injection until the layout settles.
        val injectFrame = loadGameConfig()

        if (!injectFrame) {
            injectGameJs()
            return
        }

        // Inject game.js only after the layout has settled for the current screen size
        val physicalSize =
            activity.resources.configuration.run { PhysicalSize(screenWidthDp, screenHeightDp) }
        val listener = ResizeListener(physicalSize)
        getRootView().addOnLayoutChangeListener(listener)
        // Fallback: if no layout change arrives within 200 ms, relayoutTask injects game.js
        // anyway.
        AppHandler.getMainHandler().postDelayed(listener.relayoutTask, 200)
    }

    private fun injectGameJs() {
        // A cached app first has game.js extracted, so the existence check below sees the current
        // file.
        if (AppletCacheManager.isCached(activity.appId)) {
            AssetUtil.extractAssetFile(activity, "game.js", activity.mAppConfig)
        }

        val gameJsFile = activity.mAppConfig.getGameJsFile(activity)
        if (gameJsFile.exists()) {
            val script =
                "javascript:window.injectHtml(document.body,{content:'<script charset=\"utf-8\" src=\"" + gameJsFile.absolutePath + "\"></script>'})"
            webView.loadJavaScript(script)
            homeController.onGameJsInjected()
            gameJsInjected = true
        } else {
            // With no file, only a log line is written, and gameJsInjected stays false.
            FLog.d(TAG, "injectGameJsWithHtml onSuccess gameJsFile not found")
        }
    }

    private fun loadGameConfig(): Boolean {
        // A cached app has game.json extracted before it is read.
        if (AppletCacheManager.isCached(activity.appId)) {
            AssetUtil.extractAssetFile(activity, "game.json", activity.mAppConfig)
        }

        val gameJsonFile = activity.mAppConfig.getGameJsonFile(activity)
        if (gameJsonFile.exists()) {
            val json = gameJsonFile.readText()
            val gameConfig = try {
                gSon.fromJson(json, GameConfig::class.java)
            } catch (e: Throwable) {
                e.printStackTrace()
                return false
            }
            return homeController.applyGameConfig(gameConfig)
        }

        return false
    }

    /**
     * Debounces layout changes before injection. A layout pass at the snapshot size cancels the
     * pending task and reposts it 100 ms later; a pass at a different size unregisters, cancels
     * and injects at once. With the 200 ms fallback posted at 0, changes at 50 and 120 ms move
     * injection to 220 ms.
     */
    inner class ResizeListener(val physicalSize: PhysicalSize) : View.OnLayoutChangeListener {

        val relayoutTask = DelayedRelayout()

        override fun onLayoutChange(
            v: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            val curPhysicalSize =
                activity.resources.configuration.run { PhysicalSize(screenWidthDp, screenHeightDp) }
            if (curPhysicalSize != physicalSize) {
                getRootView().removeOnLayoutChangeListener(this)
                AppHandler.getMainHandler().removeCallbacks(relayoutTask)
                injectGameJs()
                return
            }

            AppHandler.getMainHandler().removeCallbacks(relayoutTask)
            AppHandler.getMainHandler().postDelayed(relayoutTask, 100)
        }

        inner class DelayedRelayout : Runnable {
            /**
             * Runs at most once per scheduling; after injecting, it unregisters the listener, so
             * later layout passes no longer trigger injection.
             */
            override fun run() {
                injectGameJs()
                getRootView().removeOnLayoutChangeListener(this@ResizeListener)
            }
        }
    }

    /**
     * Adapts the image loader's callback to the lambda, turning a failure into null.
     */
    class AvatarCallback(val onGet: (Bitmap?) -> Unit) : BitmapCallback {
        override fun onLoadSuccess(r: Bitmap) {
            onGet(r)
        }

        override fun onLoadFailure() {
            onGet(null)
        }
    }
}
