/*
 * Adapts a WebView ValueCallback to a FinSimpleCallback: it discards any received value, even
 * null, and reports success with an empty string.
 */
package com.syvonix.lib.applet.main

import android.webkit.ValueCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

internal class ValueCallbackAdapter<T>(val callback: FinSimpleCallback<String>) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        callback.onSuccess("")
    }
}
