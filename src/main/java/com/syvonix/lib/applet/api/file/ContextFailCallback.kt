/*
 * Each invocation sends a bare onFail to the wrapped callback; the Context it receives is not
 * read.
 */
package com.syvonix.lib.applet.api.file

import android.content.Context

import com.syvonix.lib.applet.interfaces.ICallback

internal class ContextFailCallback(private val callback: ICallback) : (Context) -> Unit {

    override operator fun invoke(it: Context) = notifyFail(it)

    fun notifyFail(it: Context) {
        callback.onFail()
    }
}
