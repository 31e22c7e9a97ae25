/*
 * Answers the getNonBusinessDomainHtmlParams bridge event with what a non-business-domain HTML
 * page shows: a display name, an avatar and the configured "business" URL. invoke routes that one
 * event to a handler. The handler builds a JSONObject from the activity's app info and the app
 * context's URL config, then passes it to the callback's success path.
 */
package com.syvonix.lib.applet.api.nonbusinessdomain

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONException
import org.json.JSONObject

class NonBusinessDomainApi constructor(
    private val activity: FinAppHomeActivity
) : BaseApi(activity) {

    private val appContext: FinAppContext = activity.getAppContext()

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getNonBusinessDomainHtmlParams" -> handleNonBusinessDomainHtmlParams(callback)
        }
    }

    private fun handleNonBusinessDomainHtmlParams(callback: ICallback) {
        try {
            val result = JSONObject()
            activity.mFinAppInfo.let {
                result.put(
                    "appName",
                    if (!it.appTitle.isNullOrBlank()) it.appTitle else it.appId
                )
                result.put("appAvatar", it.appAvatar)
            }
            // org.json drops a key that is put with null. When there is no URL config or no
            // business URL, the result simply lacks "url".
            result.put("url",(appContext as FinAppContextInner).getUrlConfig()?.getUrl("business"))
            callback.onSuccess(result)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("getNonBusinessDomainHtmlParams")
    }
}
