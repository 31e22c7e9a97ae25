/*
 * Hosts a FinWebView inside a FrameLayout with a progress bar, and connects page JavaScript to an
 * ApisManager built from the hosting Activity. Page calls arrive through the IBridge handler: an
 * initPage event is answered at once with this view's id, other web events go to apisManager, and
 * replies go back to the page as FinChatJSBridge script. The inner web and chrome clients inject
 * environment script on page start, finish and each progress step, send finapplet URLs to the
 * system, and relay page events to optional host callbacks. The host must forward lifecycle calls
 * and activity results, and must call initFilePicker before pages can pick files.
 */
package com.syvonix.mop.plugins.modules.webview

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.annotation.Keep

import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebViewFilePicker
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.tbs.IWebView
import com.syvonix.lib.applet.tbs.WebChromeClient
import com.syvonix.lib.applet.tbs.WebViewClient
import com.syvonix.mop.plugins.R

@Keep
class FinAppletWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {


    companion object {
        /**
         * Tag used for every FLog line in this class, including those from the inner clients and
         * the bridge.
         */
        private const val TAG = "FinAppletWebView"
        private const val REQ_CODE_FILE_CHOOSER = 1
    }


    private var finWebView: FinWebView
    private var progressBar: ProgressBar
    /**
     * Stays null until initFilePicker is called; until then file chooser requests are not taken
     * and activity results reach only apisManager.
     */
    private var filePicker: FinHTMLWebViewFilePicker? = null

    /**
     * Set in init before any lifecycle method can run, so onPause, onResume and the other
     * forwarders may use it directly.
     */
    private lateinit var apisManager: ApisManager

    private lateinit var webViewClient: AppletWebViewClient
    private lateinit var webChromeClient: AppletChromeClient

    private val routerUrlScheme = "finapplet"   // 路由URL的Scheme

    /**
     * Receives the FinWebView's scroll changes; when null, scroll events are dropped.
     */
    private var onWebViewScrollListener: OnWebViewScrollListener? = null

    /**
     * Optional host hook, asked first in every navigation decision and told of page start and
     * finish.
     */
    private var webviewClientCallback: WebviewClientCallback? = null

    /**
     * Gets only page titles that are not URLs; when null, titles are just logged.
     */
    private var webChromeClientCallback: WebChromeClientCallback? = null

    /**
     * Inflating must come first because both views are looked up in the inflated layout;
     * initApisManager runs before initWebView so the bridge handler never sees an unset
     * apisManager.
     */
    init {

        LayoutInflater.from(context).inflate(R.layout.fin_applet_web_view, this)
        progressBar = findViewById(R.id.progressBar)
        finWebView = findViewById(R.id.finWebView)


        initApisManager()
        initWebView()
    }

    /**
     * Results are offered to both apisManager and the file picker; each must ignore request codes
     * that are not its own.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        apisManager.onActivityResult(requestCode, resultCode, data)
        filePicker?.onActivityResult(requestCode, resultCode, data)
    }

    fun loadUrl(url: String) {
        finWebView.loadUrl(url)
    }

    /**
     * Returns true only when a back step was taken; false leaves the back action to the caller.
     */
    fun webViewGoBack(): Boolean {
        return if (canWebViewGoBack()) {
            finWebView.goBack()
            true
        } else false
    }

    /**
     * Lifecycle calls are forwarded only to apisManager; the host Activity has to call these
     * itself for APIs that depend on them.
     */
    fun onPause() {
        apisManager.onPause()
    }

    fun onCreate() {
        apisManager.onCreate()
    }

    fun onResume() {
        apisManager.onResume()
    }

    fun onDestroy() {
        apisManager.onDestroy()
    }

    fun onNewIntent(intent: Intent?) {
        apisManager.onNewIntent(intent)
    }

    /**
     * The FinWebView's hash code serves as the view id sent to page script in initPage replies and
     * in callJS.
     */
    fun getWebViewId(): Int = finWebView.hashCode()

    /**
     * The picker is bound to the given Activity, which is then expected to route its
     * onActivityResult here.
     */
    fun initFilePicker(activity: Activity) {
        filePicker = FinHTMLWebViewFilePicker(activity)
    }

    fun setWebviewClientCallback(callback: WebviewClientCallback) {
        this.webviewClientCallback = callback
    }

    fun reload() {
        finWebView.reload()
    }

    /**
     * 判断当前的Webview是否可以返回
     */
    private fun canWebViewGoBack(): Boolean {
        val webBackForwardList = finWebView.copyBackForwardList()
        return when (webBackForwardList.currentIndex) {
            0 -> false
            1 -> {
                val historyItem = webBackForwardList.getItemAtIndex(webBackForwardList.currentIndex - 1)
                return historyItem != null && finWebView.canGoBack() && URLUtil.isNetworkUrl(historyItem.url)
            }
            else -> finWebView.canGoBack()
        }
    }

    /**
     * 初始化webview
     */
    private fun initWebView() {
        webViewClient = AppletWebViewClient()
        webChromeClient = AppletChromeClient()

        finWebView.run {
            setWebViewClient(this@FinAppletWebView.webViewClient)
            setWebChromeClient(this@FinAppletWebView.webChromeClient)
            // Page-to-native calls enter here; only webInvoke and webCallback act, the other
            // methods write a log line.
            setJsHandler(object : IBridge {
                override fun invoke(event: String?, params: String?): String {
                    FLog.d(TAG, String.format("invoke, event=%s, params=%s", event, params))
                    return ""
                }

                override fun invoke(event: String?, params: String?, callbackId: String?) {
                    FLog.d(TAG, String.format("invoke, event=%s, params=%s, callbackId=%s", event, params, callbackId))
                }

                override fun callback(callbackId: String?, params: String?) {
                    FLog.d(TAG, String.format("callback, callbackId=%s, result=%s", callbackId, params))
                }

                override fun publish(event: String?, params: String?, viewIds: String?) {
                    FLog.d(TAG, String.format("publish, event=%s, params=%s, viewIds=%s", event, params, viewIds))
                }

                override fun webInvoke(event: String?, params: String?, callbackId: String?) {
                    FLog.d(TAG, String.format("webInvoke, event=%s, params=%s, callbackId=%s", event, params, callbackId))

                    // An initPage event is answered at once by running
                    // FinChatJSBridge.webInvokeCallbackHandler with the callback id and this
                    // view's id; for callbackId 7 and id 123456 the script reads
                    // webInvokeCallbackHandler(7,123456).
                    if ("initPage" == event) {
                        this@FinAppletWebView.loadJavaScript(String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, this@FinAppletWebView.getWebViewId()))
                    } else {
                        // Any other event is wrapped with its params and callback id and handed to
                        // apisManager together with this bridge.
                        val e = Event(event, params, callbackId)
                        apisManager.handleEvent(e, this)
                    }
                }

                override fun webCallback(callbackId: String?, params: String?) {
                    // Both values are pasted into the script text unquoted, so params must already
                    // be a valid JavaScript literal such as a JSON object.
                    this@FinAppletWebView.loadJavaScript(String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, params))
                }

                override fun webPublish(event: String?, params: String?, viewIds: String?) {
                    FLog.d(TAG, String.format("webPublish, event=%s, params=%s, viewIds=%s", event, params, viewIds))
                }
            })

            // Relays scroll offsets from the inner view to the host listener, if one is set.
            setOnScrollListener(object : FinWebView.OnScrollListener {
                override fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int) {
                    onWebViewScrollListener?.onScrollChanged(x, y, oldX, oldY)
                }
            })
        }

    }

    /**
     * 初始化webview JS接口
     */
    private fun initApisManager() {
        // The view must be created with an Activity context; any other Context makes this cast
        // throw ClassCastException during construction.
        val activity = context as Activity
        apisManager = ApisManager(activity)
    }


    /**
     * 为当前Html注入相关参数
     */
    private fun injectJsIntoWindow() {
        // Sets the page's environment marker and creates a stub bridge with an empty
        // subscribeHandle only when the page has none, so an existing bridge object is kept.
        val script =
            "window.__fcjs_environment='miniprogram'; if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}}"
        finWebView.evaluateJavascript(
            String.format(script),
            EnvResultCallback
        )
    }

    /**
     * Event is quoted as a string, params is inserted as raw script and the view id is appended;
     * the evaluation result goes to callback when one is given.
     */
    fun callJS(event: String?, params: String?, callback: ValueCallback<String>?) {
        FLog.d(TAG, String.format("callJS('%s',%s)", event, params))
        val script =
            "javascript:FinChatJSBridge.webSubscribeCallBackHandler('%s',%s,%s)"
        finWebView.evaluateJavascript(
            String.format(script, event, params, getWebViewId()),
            ValueCallback<String> { value -> callback?.onReceiveValue(value) }
        )
    }

    private fun loadJavaScript(js: String) {
        finWebView.loadJavaScript(js)
    }

    /**
     * Shared by every injection; it only logs what the environment script returned.
     */
    private object EnvResultCallback : ValueCallback<String?> {
        override fun onReceiveValue(value: String?) {
            FLog.d(TAG, "setEnv : $value")
        }
    }

    /**
     * webview 内部滚动回调
     */
    @Keep
    interface OnWebViewScrollListener {

        fun onScrollChanged(
            l: Int,  /* Current horizontal scroll origin. */
            t: Int,  /* Current vertical scroll origin. */
            oldl: Int,  /* Previous horizontal scroll origin. */
            oldt: Int /* Previous vertical scroll origin. */
        )
    }

    /**
     * Webview客户端回调
     */
    @Keep
    interface WebviewClientCallback {

        /**
         * Called before this class injects its environment script for the page.
         */
        fun onPageStarted(view: IWebView, url: String?, favicon: Bitmap?)

        fun onPageFinished(view: IWebView, url: String?)

        /**
         * Returning true makes the inner client claim the navigation without routing or default
         * handling; the same holds for the string overload below.
         */
        fun shouldOverrideUrlLoading(view: IWebView, request: WebResourceRequest): Boolean

        fun shouldOverrideUrlLoading(view: IWebView, url: String?): Boolean

    }

    @Keep
    interface WebChromeClientCallback {
        fun onReceivedTitle(title: String?)
    }


    fun setOnWebViewScrollListener(onWebViewScrollListener: OnWebViewScrollListener) {
        this.onWebViewScrollListener = onWebViewScrollListener
    }


    fun setWebChromeClientCallback(callback: WebChromeClientCallback?) {
        this.webChromeClientCallback = callback
    }

    inner class AppletWebViewClient : WebViewClient() {

        override fun onPageStarted(view: IWebView, url: String?, favicon: Bitmap?) {
            // The host is told first, then the base client runs, then the environment script is
            // injected into the new page.
            webviewClientCallback?.onPageStarted(view, url, favicon)
            super.onPageStarted(view, url, favicon)
            injectJsIntoWindow()
        }

        override fun onPageFinished(view: IWebView, url: String?) {
            webviewClientCallback?.onPageFinished(view, url)
            super.onPageFinished(view, url)

            // Injected again once loading ends, so the values are present even if the earlier
            // injection ran before the page set up its window.
            injectJsIntoWindow()
        }

        override fun shouldOverrideUrlLoading(view: IWebView, url: String?): Boolean {
            // Order: host callback, then router scheme, then base behaviour; a null callback
            // yields null, which is not true and falls through.
            val override = webviewClientCallback?.shouldOverrideUrlLoading(view, url)
            return if (override == true) {
                true
            } else {
                if (handleRouterUrl(url)) {
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, url)
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: IWebView, request: WebResourceRequest): Boolean {
            val override = webviewClientCallback?.shouldOverrideUrlLoading(view, request)
            return if (override == true) {
                true
            } else {
                // A request with no URL gives null here, which handleRouterUrl treats as not a
                // router URL.
                if (handleRouterUrl(request.url?.toString())) {
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }

        /**
         * 处理路由Url
         */
        private fun handleRouterUrl(url: String?): Boolean {
            // A matching URL is opened by the system with ACTION_VIEW instead of loading in the
            // WebView; if no activity can handle it, startActivity throws
            // ActivityNotFoundException.
            if (url != null && url.startsWith(routerUrlScheme)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                return true
            }
            return false
        }
    }

    inner class AppletChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: IWebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Injection repeats on each progress step, before the URL check, so local pages
            // receive it too.
            injectJsIntoWindow()
            val url = view.getUrl()
            FLog.d(TAG, "onProgressChanged webView url : $url")
            // Pages with non-network URLs such as file or about pages leave the bar in its
            // previous state.
            if (!URLUtil.isNetworkUrl(url)) return

            progressBar.progress = newProgress
            // Only values 1 to 99 show the bar; for example 50 shows it at half, while 0 or 100
            // hide it.
            if (1 > newProgress || 99 < newProgress) {
                progressBar.visibility = View.GONE
            } else {
                progressBar.visibility = View.VISIBLE
            }
        }

        override fun onReceivedTitle(view: IWebView, title: String?) {
            super.onReceivedTitle(view, title)
            FLog.d(TAG, "onReceivedTitle title : $title")
            if (URLUtil.isValidUrl(title) || URLUtil.isAboutUrl(title)) return

            webChromeClientCallback?.onReceivedTitle(title)
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // The user decides, seeing the page's origin and what it asks for.
            AlertDialog.Builder(context).setCancelable(false)
                .setMessage(context.getString(R.string.fin_applet_scope_request, "${request.origin} ${request.resources.joinToString()}"))
                .setPositiveButton(R.string.fin_applet_scope_allow) { _, _ -> request.grant(request.resources) }
                .setNegativeButton(R.string.fin_applet_scope_deny) { _, _ -> request.deny() }
                .show()
        }

        override fun onShowFileChooser(
            webView: IWebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: android.webkit.WebChromeClient.FileChooserParams
        ): Boolean {
            // Without a picker this returns false, so the WebView does not treat the chooser
            // request as taken.
            return filePicker?.onShowFileChooser(filePathCallback, fileChooserParams) ?: false
        }

        override fun openFileChooser(valueCallback: ValueCallback<Uri?>, acceptType: String, capture: String) {
            // The capture argument is not passed on; without a picker the request is ignored.
            filePicker?.openFileChooser(valueCallback, acceptType)
        }
    }
}
