/*
 * Defines the contract each JavaScript engine behind AppService fulfils on top of IBridge. It
 * covers lifecycle, service loading, a Runnable task queue, script evaluation and loading, game
 * callbacks and a background color. AppService calls init once, right after choosing the engine.
 */
package com.syvonix.lib.applet.service

import android.os.Bundle
import android.webkit.ValueCallback
import androidx.annotation.Keep
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.rest.model.Package

@Keep
interface IJSEngine : IBridge {

    val engineId: String

    fun init(args: Bundle)
    fun preLoadService()
    fun loadService()
    fun loadGameService()

    fun onDestroy()

    fun post(r: Runnable)
    fun postDelay(delay: Long, r: Runnable)
    fun cancel(r: Runnable)

    fun evaluateJavascript(js: String, callback: ValueCallback<String>?)

    fun loadJavaScript(js: String)
    fun loadJavaScript(js: String, tag: String)

    fun loadJsFile(fp: String): String?
    fun loadPackageJs(packageJss: List<Package>,
                      valueCallback: ValueCallback<String>)

    fun onGameConfigUpdate(data: String?)
    fun onGameServiceReady()

    fun setWebViewBackgroundColor(color: Int)

    fun isEnableAppletDebug(): Boolean
}
