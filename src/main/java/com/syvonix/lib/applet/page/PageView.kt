/*
 * Builds an applet page's view stack, with a FinWebView at the bottom and the error and toast
 * views above it. Maps, covers, canvases, text editors, the confirm bar and the HTML fallback are
 * added only on first use. loadPackages starts the package load, preparePageWebView attaches the
 * JS bridge, and loadPage opens page-frame.html with this page's path. Calls from the page's
 * JavaScript arrive through the bridge object, which sends native-component events to their
 * managers on the UI thread and everything else to the APIs manager. Answers and events go back to
 * the JavaScript through runJs, while onResume and onPause keep the on-screen time and notify
 * navigation listeners.
 */
package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.os.SystemClock
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.ext.AsyncContext
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.camera.CameraCommandHandler
import com.syvonix.lib.applet.page.components.canvas.CANVAS_EVENTS
import com.syvonix.lib.applet.page.components.canvas.CanvasLayout
import com.syvonix.lib.applet.page.components.canvas.dispatch
import com.syvonix.lib.applet.page.cover.COVER_EVENTS
import com.syvonix.lib.applet.page.cover.CoversLayout
import com.syvonix.lib.applet.page.cover.CoversManager
import com.syvonix.lib.applet.page.cover.dispatch
import com.syvonix.lib.applet.page.embedded.EmbeddedManager
import com.syvonix.lib.applet.page.embedded.EmbeddedWidgetFactory
import com.syvonix.lib.applet.page.input.ConfirmBarController
import com.syvonix.lib.applet.page.input.TextEditorManagerImpl
import com.syvonix.lib.applet.page.input.TextEditorsLayout
import com.syvonix.lib.applet.page.input.dispatch
import com.syvonix.lib.applet.page.input.TEXT_EDITOR_EVENTS
import com.syvonix.lib.applet.page.map.MapLayout
import com.syvonix.lib.applet.page.view.ErrorView
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.widget.ToastView
import com.syvonix.lib.applet.tbs.IWebView
import com.syvonix.lib.applet.tbs.TbsChecker
import com.syvonix.lib.applet.tbs.WebViewClient
import com.syvonix.lib.applet.utils.keyboard.PopupHeightProvider
import org.json.JSONException
import java.io.File
import java.lang.ref.WeakReference

/**
 * The content of an applet page: the framework's page frame in a web view, opened at [path] once
 * the page's packages are in, with the page's JS bridge, toast and error views.
 */
@SuppressLint("ViewConstructor")
class PageView(val activity: FinAppHomeActivity, val page: AppletPage, val path: String) : FrameLayout(activity) {

    /** What went wrong when the page could not be shown, or null. */
    var error: Error? = null

    /**
     * Added as the first child in the second init block. Covers, text editors and the fixed cover
     * layer are inserted relative to its index, and the map layout is the only view put below it.
     */
    val pageWebView = FinWebView(activity)

    /** Shows a page of the library's own in place of the applet's, such as "page not found". */
    val htmlWebLayout by lazy {
        // Hidden when created, and added as the last child at that moment, so it draws over every
        // view that already existed.
        HtmlWebLayout(activity, activity.mAppConfig, activity.finAppletContainer.apisManager, this, null, null).also {
            it.visibility = GONE
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    val errorView = ErrorView(activity)

    val toastView = ToastView(activity)

    /** Whether pulling the page down asks the applet to refresh it. */
    var pullDownRefreshEnabled = true
        private set

    /** Where the page's packages come from. */
    val repository: FinAppletContainer
        get() = activity.finAppletContainer

    /** The service the page's package scripts are run in. */
    val appServiceWebView: AppService
        get() = activity.finAppletContainer.getAppService()

    /** Whether the service has run this page's package scripts. */
    var isAppServiceLoaded = false

    /** The route event that opened this page, and the one that took it off screen. */
    var openType: String? = null
    var closeType: String? = null

    /** How long, in ms, the page has been on screen. */
    var showDuration = 0L
        private set

    /**
     * Zero means the page is not on screen. onResume sets it, and onPause folds the elapsed time
     * into showDuration and resets it.
     */
    private var resumedAt = 0L

    /**
     * onPause and onResume iterate over copies of this list, so a listener can remove itself from
     * inside its callback.
     */
    private val listeners = mutableListOf<PageNavigationListener>()

    /** The page's id, which its web view's id is. */
    val pageCoreId: Int
        get() = pageWebView.viewId

    val appConfig get() = activity.mAppConfig

    /** The page's same-layer widgets. */
    val embeddedManager by lazy { EmbeddedManager() }

    /**
     * Runs before the second init block, so widget clients are registered before the web view is
     * added or given its client.
     */
    init {
        // With the X5 engine, the page's same-layer tags get their widget clients.
        if (TbsChecker().canUseTbs(activity, FinAppClient.finAppConfig)) EmbeddedWidgetFactory(this).register(pageWebView)
    }

    /** The page's video players. */
    val videoPlayerContainer by lazy { VideoPlayerContainer(this).also { PlayerWindowManager.registerVideoPlayerContainer(it) } }

    private val cameraCommandHandler by lazy { CameraCommandHandler(this) }

    /** The host's map views, each under the tag of its map id. */
    val mapLayout by lazy { MapLayout(activity).also { addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) } }

    /** The page's native components, live pushers among them. */
    val livePusherContainer get() = page.nativeViews

    /** A same-layer video went into or out of fullscreen: the page lays out again around it. */
    fun setVideoEmbeddedFullScreen(fullscreen: Boolean) {
        page.setFullscreen(fullscreen, fullscreen)
    }

    /** Measures the soft keyboard's height for the page's native inputs. */
    val keyboardHeightProvider by lazy { PopupHeightProvider(activity) }

    /** The page's covers: those in the web view scroll with the page, the others stay over it. */
    internal val coversManager by lazy {
        // Added as a child of the web view, so these covers move with its scroll.
        val scrolling = CoversLayout(activity).also { pageWebView.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        // Inserted directly above the web view and below the error and toast views, so these
        // covers stay put while the page scrolls.
        val fixed = CoversLayout(activity).also { addView(it, indexOfChild(pageWebView) + 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        CoversManager(this, scrolling, fixed, emptyList())
    }

    /** The page's canvases, laid in the web view so that they scroll with the page. */
    internal val canvasLayout by lazy {
        CanvasLayout(activity).also { it.initWith(this); pageWebView.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }

    /** The page's native inputs and textareas, laid over the page's web view. */
    internal val textEditorManager by lazy {
        val layout = TextEditorsLayout(this)
        // Inserted directly above the web view, so native inputs draw over the page but under the
        // error and toast views.
        addView(layout, indexOfChild(pageWebView) + 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The manager is resumed as soon as it is made, because it is made only when an editor
        // event or releaseTextEditor first needs it.
        TextEditorManagerImpl(activity, this, layout).also { it.onResume() }
    }

    /** The done bar over the keyboard while a textarea is edited. */
    internal val confirmBarManager by lazy {
        // Starts hidden and is added as the last child at creation, so once shown it sits over the
        // views added before it.
        val layout = FrameLayout(activity).apply { visibility = GONE }
        addView(layout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        ConfirmBarController(this, layout)
    }

    /** The textarea being edited lets go of the keyboard. */
    fun releaseTextEditor() {
        // Touching textEditorManager here creates it, and its layout, if no editor event has done
        // so before.
        textEditorManager.hideTextArea()
    }

    /**
     * Used to publish events to the service and to load images, and created only on first use.
     */
    private val pageBridge by lazy { PageBridge(activity.mAppConfig, this, activity.finAppletContainer) }

    init {
        addView(pageWebView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(errorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(toastView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Every load the engine reports as finished marks this page as loaded with the API
        // dispatcher, just as onLaunchPage does directly.
        pageWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: IWebView, url: String?) {
                activity.finAppletContainer.getApiDispatcher().onPageLoaded(page)
            }
        })
    }

    fun disablePullDownRefresh() {
        pullDownRefreshEnabled = false
    }

    /** The page counts as launched, even when it shows a page of the library's own. */
    fun onLaunchPage() {
        activity.finAppletContainer.getApiDispatcher().onPageLoaded(page)
    }

    /**
     * Gets the page's packages in, then loads the page; the package manager answers on its own
     * threads.
     */
    fun loadPackages() {
        // The async context is given only a weak reference to this page.
        LoadPackagesAction(this).invoke(AsyncContext(WeakReference(this)))
    }

    /** The service has run this page's package scripts. */
    fun onAppServiceLoaded() {
        FLog.d(TAG, "service loaded the packages of $path")
    }

    /**
     * Lets the page's JavaScript call the applet's APIs, publish to the service and load images.
     */
    fun preparePageWebView() {
        pageWebView.setJsHandler(bridge)
    }

    /**
     * Opens the page frame of the applet's source folder with this page's path as its query.
     */
    fun loadPage() {
        val source = activity.mAppConfig.getMiniAppSourcePath(activity)
        pageWebView.loadUrl("file://" + File(source, "page-frame.html").absolutePath + "?path=" + path)
    }

    /** The page could not be had: the reporter shows the not-found page or the error view. */
    fun showError(code: Int, message: String) {
        activity.finAppletContainer.getReporter().reportPageError(this, Error(code, message, ""))
    }

    /** Sends [event] with [params] to the page's JavaScript. */
    fun subscribeWebViewEvent(event: String?, params: String) {
        // The event name is quoted, but params is inserted raw and must already be a JavaScript
        // expression. For example, event onShow with {} gives
        // javascript:FinChatJSBridge.subscribeHandler('onShow',{}).
        runJs(String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params))
    }

    /** Answers the page's API call [callbackId] with [result]. */
    fun invokeCallbackHandler(callbackId: String?, result: String) {
        // Both values are inserted raw, so callbackId 7 with result {} gives
        // javascript:FinChatJSBridge.invokeCallbackHandler(7,{}).
        runJs(String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result))
    }

    /** Sends [event] from this page to the service. */
    fun publishEvent(event: String?, params: String?) {
        // The web view's id tells the service which page the event comes from.
        pageBridge.notifySubscribeHandler(event, params, pageWebView.viewId)
    }

    internal fun addListener(listener: PageNavigationListener) {
        listeners.add(listener)
    }

    internal fun removeListener(listener: PageNavigationListener) {
        listeners.remove(listener)
    }

    /** The page goes off screen: its time on screen stops and its listeners hear of the close. */
    fun onPause() {
        // Only time since a resume is counted. For example, a resume at 10000 ms and a pause at
        // 13500 ms adds 3500, and a second pause in a row adds nothing.
        if (resumedAt > 0) {
            showDuration += SystemClock.elapsedRealtime() - resumedAt
            resumedAt = 0
        }
        // A null closeType reaches listeners as an empty string, and openType does the same in
        // onResume.
        listeners.toList().forEach { it.onPageClose(closeType.orEmpty()) }
    }

    /** The page comes on screen. */
    fun onResume() {
        // A second resume without a pause in between restarts the count, dropping the time since
        // the earlier resume.
        resumedAt = SystemClock.elapsedRealtime()
        listeners.toList().forEach { it.onPageOpen(openType.orEmpty()) }
    }

    private fun runJs(js: String) {
        // Posting runs the script on the web view's UI thread, so it can be called from any
        // thread.
        pageWebView.post { pageWebView.loadJavaScript(js) }
    }

    /**
     * Declared after both init blocks, so it is assigned only once construction reaches this
     * point, and preparePageWebView is what hands it to the web view.
     */
    private val bridge = object : IBridge {
        private val apisManager get() = activity.finAppletContainer.apisManager

        // The synchronous form returns the API's result straight to the calling JavaScript.
        override fun invoke(event: String?, params: String?): String? = apisManager.invokeSync(Event(event, params))

        override fun invoke(event: String?, params: String?, callbackId: String?) {
            // Events are checked in this order. Only those not claimed as an image load, editor,
            // canvas, cover or camera event go to the APIs manager, which answers through this
            // bridge.
            if (event == LOAD_IMAGE) {
                pageBridge.loadImage(callbackId, params)
            } else if (event in TEXT_EDITOR_EVENTS) {
                // Component managers always run on the UI thread, whatever thread the bridge call
                // arrived on.
                activity.runOnUiThread { textEditorManager.dispatch(event, params, callbackId) }
            } else if (event in CANVAS_EVENTS) {
                activity.runOnUiThread { canvasLayout.dispatch(event, params, callbackId) }
            } else if (event in COVER_EVENTS) {
                activity.runOnUiThread { coversManager.dispatch(event, params, callbackId) }
            } else if (event == UPDATE_CAMERA) {
                activity.runOnUiThread {
                    // Malformed params, or a command the handler does not report as done, answer
                    // the call with the failure string for updateCamera.
                    val done = try { cameraCommandHandler.handleCommand(params, callbackId) } catch (e: JSONException) { false }
                    if (!done) invokeCallbackHandler(callbackId, apiFailString(event))
                }
            } else {
                apisManager.invoke(Event(event, params, callbackId), this)
            }
        }

        override fun publish(event: String?, params: String?, viewIds: String?) = publishEvent(event, params)

        // A null params is answered with an empty JSON object.
        override fun callback(callbackId: String?, params: String?) = invokeCallbackHandler(callbackId, params ?: "{}")

        // The web-prefixed calls behave exactly like their plain forms.
        override fun webInvoke(event: String?, params: String?, callbackId: String?) = invoke(event, params, callbackId)

        override fun webPublish(event: String?, params: String?, viewIds: String?) = publish(event, params, viewIds)

        override fun webCallback(callbackId: String?, params: String?) = callback(callbackId, params)
    }

    companion object {
        private const val TAG = "PageView"

        /** The page's call for an image as a data URI, answered as the event named by its callback id. */
        const val LOAD_IMAGE = "loadImage"

        /** The page's call to change its camera's settings. */
        const val UPDATE_CAMERA = "updateCamera"
    }
}
