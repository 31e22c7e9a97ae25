/*
 * Forwards "invokeNativeViewTask" to the current page as the request's JSON text, along with the
 * callback; if there is no current page, nothing runs and the callback is not called.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONObject

class NativeViewModule(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("invokeNativeViewTask")
    }

    override fun invoke(event: String?, param: JSONObject, callback: ICallback?) {
        activity.getCurrentPage()?.invokeNativeViewTask(param.toString(), callback)
    }
}
