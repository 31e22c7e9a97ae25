/*
 * Turns a Throwable into a failure report. The callback first receives apiFail built from the tag
 * and the throwable; the error is then logged under FileModuleHandler.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog

internal class FailureCallbackNotifier(
    private val callback: ICallback,
    private val tag: String
) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) = notifyFailure(it)

    fun notifyFailure(it: Throwable) {
        callback.onFail(apiFail(tag, it))
        FLog.e("FileModuleHandler", null, it)
    }
}
