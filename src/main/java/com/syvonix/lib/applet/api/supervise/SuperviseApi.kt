/*
 * Answers the one applet call it registers, getSuperviseInfo, with the data gathered by
 * SuperviseInfoCollector. invoke routes that name to sendSuperviseInfo. sendSuperviseInfo first
 * checks the opt-out flag in the applet config. If collection is allowed, it gathers the data on a
 * background thread and returns it to the callback as JSON.
 */
package com.syvonix.lib.applet.api.supervise

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.service.supervise.SuperviseInfoCollector
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class SuperviseApi(
    context: Context,
    private val finAppContext: FinAppContext
) : BaseApi(context) {
    /**
     * The anonymous AsyncTask keeps a reference to this object until it finishes, which is what
     * the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private fun sendSuperviseInfo(callback: ICallback) {
        // 判断是否开启收集
        val disable = finAppContext.getFinAppConfig().isDisableGetSuperviseInfo()
        // When the config opts out, the callback gets the disabled response for this API name and
        // nothing is collected.
        if (disable) {
            callback.disabled("getSuperviseInfo")
            return
        }
        object : AsyncTask<Any, Any, JSONObject>() {
            /**
             * AsyncTask runs this on the main thread once doInBackground has returned.
             */
            override fun onPostExecute(result: JSONObject) {
                callback.onSuccess(result)
            }

            /**
             * Runs on the thread pool, so collection stays off the caller's thread; the Gson
             * string is reparsed so the callback receives an org.json JSONObject.
             */
            override fun doInBackground(vararg params: Any?): JSONObject {
                val superviseInfo = SuperviseInfoCollector(context).collect()
                FLog.d("SuperviseModule", "getSuperviseInfo:$superviseInfo")
                val superviseInfoString = getGSon().toJson(superviseInfo)
                return JSONObject(superviseInfoString)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Event names other than getSuperviseInfo fall through without calling the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getSuperviseInfo" -> {
                sendSuperviseInfo(callback)
            }
        }
    }

    override fun apis(): Array<String> = arrayOf(
        "getSuperviseInfo"
    )
}
