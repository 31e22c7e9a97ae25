/*
 * A service engine on a J2V8 runtime. Once a runtime is handed to init, every script run passes
 * through runOnJsThread into execute, which strips a javascript: prefix and logs failures.
 * loadService pulls the script tags out of service.html. Package scripts are stored under a record
 * keyed by package names and answered on the main thread. Binary data reaches JS as base64,
 * through a fixed array or a growing stream, or lives as named ArrayBuffer globals until released.
 */
package com.syvonix.lib.applet.service.j2v8

import android.os.Bundle
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.annotation.Keep
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.AppDataSource
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.service.BaseJSEngine
import com.syvonix.lib.applet.service.ServiceInjectPackageJsRecord
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the applet's service layer in a J2V8 runtime instead of a web view. The service's JS
 * reaches the native side through the same bridge object as in a web view
 * ([FinWebView.JS_BRIDGE_NAME]).
 *
 * This class works the runtime on the calling thread. A subclass makes the runtime on a thread of
 * its own and hands it to [init]; it keeps every runtime call on that thread, either by
 * overriding [runOnJsThread] (J2V8AsyncEngine) or by overriding each method and calling super on
 * that thread (J2V8DebuggerEngine). Until a runtime is given, runtime calls are dropped.
 */
@Keep
open class J2V8Engine(appService: AppService) : BaseJSEngine(appService) {

    /** The runtime, once a subclass made it. */
    lateinit var v8: V8

    /**
     * The running applet's data, with a system web view to take the user agent from (a runtime
     * has no web view of its own).
     */
    val finAppDataSource: DataSource by lazy { DataSource() }

    val finAppInfo: FinAppInfo
        get() = finAppDataSource.finAppInfo

    /**
     * Kept as a Lazy so onDestroy can check whether a WebView was ever made and only then destroy
     * it.
     */
    private val userAgentWebView = lazy { WebView(activity) }
    /**
     * The counter starts at zero and is incremented first, so the first engine gets j2v8-1.
     */
    private val id = ids.incrementAndGet()
    /**
     * Set only once service.html has been found. A missing file leaves later calls free to retry,
     * but a load that has started never runs again, even if its scripts failed.
     */
    private val isServiceLoaded = AtomicBoolean(false)
    /**
     * Concurrent because records are stored on the caller's thread and removed on the runtime's
     * thread.
     */
    private val packageJsRecords = ConcurrentHashMap<String, ServiceInjectPackageJsRecord>()

    // Data buffers: used on the runtime's thread only.
    private var bigDataBuffer: ByteArray? = null
    private var audioDataBuffer: ByteArrayOutputStream? = null
    /**
     * An ordered set, so a key made twice is stored once and keys are deleted in creation order.
     */
    private val zipDataBufferKeys = LinkedHashSet<String>()

    override val engineId: String
        get() = "j2v8-$id"

    /**
     * The delegate expression is evaluated once, when the DataSource is built.
     */
    inner class DataSource : AppDataSource by activity.finAppletContainer.getAppDataSource() {
        val webView: WebView by userAgentWebView
    }

    /**
     * The runtime is made by the subclass, which then calls init(V8, String?).
     */
    override fun init(args: Bundle) {
        FLog.d(TAG, "init $engineId, isGame ${args.getBoolean("isGame")}")
    }

    /**
     * Takes [v8] as this engine's runtime: binds the native bridge into it and gives it a
     * navigator with [userAgent]. Call on the runtime's thread.
     */
    fun init(v8: V8, userAgent: String?) {
        this.v8 = v8
        // Registers a wrapper whose class implements only IBridge and delegates to this engine,
        // not the engine object itself.
        v8.registerJavaObject(object : IBridge by this {}, FinWebView.JS_BRIDGE_NAME)
        // quote escapes the text, so quotes in the user agent cannot break the script. A null user
        // agent becomes an empty string.
        v8.executeVoidScript(
            "var navigator = {userAgent: ${JSONObject.quote(userAgent.orEmpty())}};",
            null,
            0
        )
    }

    /**
     * Runs [task] where the runtime may be used: here, at once.
     */
    protected open fun runOnJsThread(task: () -> Unit) {
        task()
    }

    override fun preLoadService() = loadService()

    /**
     * Runs the scripts that the applet's service.html lists, in order, once per engine.
     */
    override fun loadService() {
        val source = activity.mAppConfig.getMiniAppSourcePath(activity)
        val serviceFile = File(source, "service.html")
        if (!serviceFile.isFile) {
            FLog.w(TAG, "loadService() service.html not found")
            return
        }
        if (!isServiceLoaded.compareAndSet(false, true)) {
            return
        }
        // For example, a tag with src a.js runs a.js from the source folder, while an inline tag
        // runs its body under the service.html path. A tag that has src ignores its body.
        SCRIPT_TAG.findAll(serviceFile.readText()).forEach { tag ->
            val src = SCRIPT_SRC.find(tag.groupValues[1])?.groupValues?.get(1)
            if (src == null) {
                loadJavaScript(tag.groupValues[2], serviceFile.absolutePath)
            } else if (loadJsFile(File(source, src).absolutePath) == null) {
                FLog.w(TAG, "loadService() script $src not found")
            }
        }
    }

    override fun loadGameService() = loadService()

    override fun onDestroy() {
        // Clears only main-thread tasks and stored records; closing the runtime is left to the
        // subclass that made it.
        handler.removeCallbacksAndMessages(null)
        packageJsRecords.clear()
        if (userAgentWebView.isInitialized()) {
            userAgentWebView.value.destroy()
        }
    }

    /**
     * Answers the script's value as text ("null" when it has none, or it failed) on the main
     * thread.
     */
    override fun evaluateJavascript(js: String, callback: ValueCallback<String>?) {
        runOnJsThread {
            val value = try {
                // A failing script is logged and answered as the text null.
                runtime()?.executeScript(js.removePrefix("javascript:"))
            } catch (e: Exception) {
                FLog.e(TAG, "evaluateJavascript failed", e)
                null
            }
            if (callback != null) {
                // Posted through the main-thread handler directly, not through post(), so this
                // answers on the main thread even when a subclass redirects post.
                handler.post { callback.onReceiveValue(value?.toString() ?: "null") }
            }
        }
    }

    override fun loadJavaScript(js: String) {
        runOnJsThread {
            execute(js, null)
        }
    }

    /**
     * Runs [js] under the name [url], which errors and the debugger show.
     */
    override fun loadJavaScript(js: String, url: String) {
        runOnJsThread {
            execute(js, url)
        }
    }

    /** Runs the script file [fp] and answers its text, or null when it can't be read. */
    override fun loadJsFile(fp: String): String? {
        val file = File(fp)
        if (!file.isFile) return null
        // The file is read on the calling thread and its text returned at once; the script itself
        // may run later.
        return file.readText().also { loadJavaScript(it, file.absolutePath) }
    }

    /**
     * Runs the service scripts (".appservice.js") that the packages list, then tells
     * [valueCallback] their names on the main thread.
     */
    override fun loadPackageJs(packageJss: List<Package>, valueCallback: ValueCallback<String>) {
        // The key is the package names joined by commas, so main and sub give main,sub. A second
        // call with the same names before injection replaces the record, so only the newer
        // callback is told.
        val key = packageKey(packageJss)
        packageJsRecords[key] = ServiceInjectPackageJsRecord(key, serviceScripts(packageJss), valueCallback)
        injectPackageJss(packageJss)
    }

    open fun injectPackageJss(result: List<Package>) {
        runOnJsThread {
            // Removing the record also consumes it, so a repeated injection for the same key runs
            // the scripts again without telling anyone.
            val record = packageJsRecords.remove(packageKey(result))
            val scripts = record?.packageJss ?: serviceScripts(result)
            val source = activity.mAppConfig.getMiniAppSourcePath(activity)
            scripts.forEach { script ->
                val file = File(source, script)
                if (file.isFile) {
                    // Runs through execute directly, so all package scripts run inside this one
                    // task in list order.
                    execute(file.readText(), file.absolutePath)
                } else {
                    // Missing files are skipped but still appear in the names reported to the
                    // callback.
                    FLog.w(TAG, "injectPackageJss() $script not found")
                }
            }
            if (record != null) {
                handler.post { record.valueCallback.onReceiveValue(scripts.joinToString(",")) }
            }
        }
    }

    /** Makes the buffer that [injectBigDataBuffer] fills. */
    open fun createBigDataBuffer(size: Int) {
        runOnJsThread {
            bigDataBuffer = ByteArray(size)
        }
    }

    /**
     * Copies [length] bytes of [buffer] into the big data buffer at [offset]; the write that
     * reaches its end hands the whole buffer to the JS function [target] (base64).
     */
    open fun injectBigDataBuffer(target: String, buffer: ByteArray, offset: Int, length: Int) {
        runOnJsThread {
            val big = bigDataBuffer
            if (big == null) {
                FLog.w(TAG, "injectBigDataBuffer() no buffer")
                return@runOnJsThread
            }
            // The source is always read from index 0, and offset places the bytes in the target.
            // Out-of-range values make arraycopy throw.
            System.arraycopy(buffer, 0, big, offset, length)
            // For example, with size 10 and writes (0,4), (4,4), (8,2), only the last write
            // reaches 10 and delivers all ten bytes. The buffer is kept, so a later write that
            // reaches the end delivers again.
            if (offset + length >= big.size) {
                callJs(target, big)
            }
        }
    }

    open fun releaseBigDataBuffer() {
        runOnJsThread {
            bigDataBuffer = null
        }
    }

    /** Makes the buffer that [injectAudioDataBuffer] collects into, [size] bytes to start. */
    open fun createAudioDataBuffer(size: Int) {
        runOnJsThread {
            // size is only the starting capacity; the stream grows as chunks arrive.
            audioDataBuffer = ByteArrayOutputStream(size)
        }
    }

    /**
     * Collects [buffer]; the last one hands all collected bytes to the JS function [target]
     * (base64) and empties the buffer.
     */
    open fun injectAudioDataBuffer(target: String, buffer: ByteArray, isLast: Boolean) {
        runOnJsThread {
            val audio = audioDataBuffer
            if (audio == null) {
                FLog.w(TAG, "injectAudioDataBuffer() no buffer")
                return@runOnJsThread
            }
            audio.write(buffer)
            if (isLast) {
                callJs(target, audio.toByteArray())
                // Reset rather than released, so the same buffer collects the next round.
                audio.reset()
            }
        }
    }

    open fun releaseAudioDataBuffer() {
        runOnJsThread {
            audioDataBuffer = null
        }
    }

    /** Makes an ArrayBuffer of [size] bytes in the runtime, as the global [key]. */
    open fun createZipDataBuffer(key: String, size: Int) {
        runOnJsThread {
            // Quoting lets any text serve as a property name. size is written as a plain integer,
            // and the new ArrayBuffer starts zero-filled.
            execute("this[${JSONObject.quote(key)}] = new ArrayBuffer($size);", null)
            zipDataBufferKeys.add(key)
        }
    }

    /** Drops every ArrayBuffer that createZipDataBuffer made. */
    open fun releaseZipDataBuffer() {
        runOnJsThread {
            zipDataBufferKeys.forEach { key ->
                execute("delete this[${JSONObject.quote(key)}];", null)
            }
            zipDataBufferKeys.clear()
        }
    }

    /**
     * Calls the JS function [target] with [id], an object of [map] (byte arrays as base64) and
     * [encoding].
     */
    open fun injectArrayBufferMap(target: String, map: Map<String, Any>, encoding: String, id: String) {
        runOnJsThread {
            val data = JSONObject()
            map.forEach { (key, value) -> data.put(key, jsonValue(value)) }
            // For example, key a mapped to bytes 1,2 with encoding utf8 calls
            // target("id",{"a":"AQI="},"utf8").
            callJs(target, id, data, encoding)
        }
    }

    /**
     * Calls the JS function [target] with [id] and an array of {key, value, encoding} objects,
     * one per triple (byte arrays as base64).
     */
    open fun injectArrayBufferTriple(target: String, tripleList: List<Triple<String, Any, String>>, id: String) {
        runOnJsThread {
            val data = JSONArray()
            tripleList.forEach { (key, value, encoding) ->
                data.put(
                    JSONObject()
                        .put("key", key)
                        .put("value", jsonValue(value))
                        .put("encoding", encoding)
                )
            }
            callJs(target, id, data)
        }
    }

    /** The runtime has no view to colour. */
    override fun setWebViewBackgroundColor(color: Int) {
    }

    override fun callback(callbackId: String?, params: String?) {
        // Queued through loadJavaScript, so it runs on the runtime's thread after any work already
        // waiting there. callbackId and params are inserted raw.
        loadJavaScript(String.format("javascript:ServiceJSBridge.invokeCallbackHandler(%s,%s)", callbackId, params))
    }

    private fun runtime(): V8? {
        // Until a runtime is given, the call is logged and dropped instead of failing on the unset
        // lateinit.
        if (!::v8.isInitialized) {
            FLog.w(TAG, "no V8 runtime")
            return null
        }
        return v8
    }

    private fun execute(js: String, url: String?) {
        // Catching here lets one failing script leave the rest of a loop, such as loadService's
        // tags, still running.
        try {
            runtime()?.executeVoidScript(js.removePrefix("javascript:"), url, 0)
        } catch (e: Exception) {
            FLog.e(TAG, "script ${url.orEmpty()} failed", e)
        }
    }

    private fun callJs(target: String, vararg args: Any) {
        val arguments = args.joinToString(",") { arg ->
            when (arg) {
                is String, is ByteArray -> JSONObject.quote(jsonValue(arg).toString())
                else -> arg.toString()
            }
        }
        execute("$target($arguments);", null)
    }

    private fun jsonValue(value: Any): Any =
        if (value is ByteArray) Base64.encodeToString(value, Base64.NO_WRAP) else JSONObject.wrap(value) ?: value.toString()

    /**
     * A null name counts as empty, so names null and sub give ,sub.
     */
    private fun packageKey(packages: List<Package>): String = packages.joinToString(",") { it.name.orEmpty() }

    private fun serviceScripts(packages: List<Package>): List<String> =
        packages.flatMap { it.pages.orEmpty() }.filter { it.endsWith(".appservice.js") }

    companion object {
        private const val TAG = "J2V8Engine"
        private val ids = AtomicInteger()
        /**
         * Group 1 holds the tag's attributes and group 2 its body. The lazy match keeps adjacent
         * tags apart, and dot-all lets bodies span lines.
         */
        private val SCRIPT_TAG = Regex("<script([^>]*)>(.*?)</script>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        /**
         * Only quoted values match, so a tag with unquoted src=a.js is treated as an inline tag.
         */
        private val SCRIPT_SRC = Regex("src\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
    }
}
