/*
 * Exposes the applet's inner-audio calls: invoke sends "innerAudio" requests to dispatch, which
 * picks a handler from the request's "method" field, and sends "setInnerAudioOption" to the option
 * setter. Each handler checks innerAudioContextId, reads its "data" object if needed, normalizes
 * the values and forwards them to a lazily built InnerAudioContextManager keyed by that id. The
 * pause and destroy hooks act on every context, but only if the manager already exists. Speaker
 * and mixing options are stored here and read back through the two getters.
 */
package com.syvonix.lib.applet.api.media

import android.webkit.URLUtil

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.ExtArgParser
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class InnerAudioModule(activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Kept as a Lazy object as well as a delegate so the lifecycle hooks can ask isInitialized and
     * not build a manager just to pause or destroy it.
     */
    private val managerLazy = lazy { InnerAudioContextManager(this, activity) }
    private val manager by managerLazy

    private val appContext = activity.getAppContext()

    /**
     * Both flags start true and change only through setInnerAudioOption.
     */
    private var speakerOn = true
    private var mixWithOther = true

    override fun apis(): Array<String> {
        return arrayOf("innerAudio", "setInnerAudioOption")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("InnerAudioContextModule", "invoke $event, $param")
        when (event) {
            "innerAudio" -> dispatch(param, callback)
            "setInnerAudioOption" -> setInnerAudioOption(param, callback)
        }
    }

    /**
     * If no audio call has built the manager yet, this does nothing.
     */
    override fun onPause() {
        if (managerLazy.isInitialized()) {
            manager.pauseAll()
        }
    }

    /**
     * Passes destroyAll to the manager, again only if it was built.
     */
    override fun onDestroy() {
        if (managerLazy.isInitialized()) {
            manager.destroyAll()
        }
    }

    private fun dispatch(param: JSONObject, callback: ICallback) {
        // An empty request fails before the method is read, and an unknown or missing method also
        // fails.
        if (ExtArgParser.isEmpty(param)) {
            callback.onFail()
            return
        }

        when (param.optString("method")) {
            "create" -> create(param, callback)
            "play" -> play(param, callback)
            "seek" -> seek(param, callback)
            "stop" -> stop(param, callback)
            "pause" -> pause(param, callback)
            "destroy" -> destroy(param, callback)
            else -> callback.onFail()
        }
    }

    private fun create(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        // optString gives an empty string for a missing key, so a missing id fails here along with
        // blank ones.
        if (id.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }

        val data = param.optJSONObject("data")
        if (data == null || ExtArgParser.isEmpty(data)) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }

        var src = data.optString("src")
        // Network URLs (http or https) pass through unchanged, and any other non-empty src is
        // treated as an applet-relative path and resolved to an absolute file path.
        if (src.isNotEmpty() && !URLUtil.isNetworkUrl(src)) {
            src = appContext.getAppConfig().getLocalFileAbsolutePath(context, src)
        }

        // Negative start times are raised to zero, so -3.0 becomes 0.0.
        val startTime = data.optDouble("startTime", 0.0).coerceAtLeast(0.0)

        val autoplay = data.optBoolean("autoplay")

        val loop = data.optBoolean("loop")

        // Volume is not clamped and is only narrowed to Float.
        val volume = data.optDouble("volume", 1.0)

        // Rate is held between 0.5 and 2.0, so 3.0 becomes 2.0 and 0.2 becomes 0.5.
        val playbackRate = data.optDouble("playbackRate", 1.0).coerceAtLeast(0.5).coerceAtMost(2.0)

        // Success is reported once addContext returns.
        manager.addContext(id, src, startTime, autoplay, loop, volume.toFloat(), playbackRate.toFloat())

        callback.onSuccess(null)
    }

    /**
     * Only the id is needed; it is passed to manager.remove.
     */
    private fun destroy(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        manager.remove(id)
        callback.onSuccess(null)
    }

    /**
     * Sends the full source and settings to updateSource for the id, so a play request can also
     * change src, loop, volume or rate.
     */
    private fun play(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }

        val data = param.optJSONObject("data")
        if (data == null || ExtArgParser.isEmpty(data)) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }

        var src = data.optString("src")
        if (!src.isBlank() && !URLUtil.isNetworkUrl(src)) {
            src = appContext.getAppConfig().getLocalFileAbsolutePath(context, src)
        }

        val startTime = data.optDouble("startTime", 0.0)

        // The flag handed on is isPlayMethod OR autoplay: if the key is absent it is true, and if
        // isPlayMethod is false it follows autoplay.
        val isPlayMethod = if (data.has("isPlayMethod")) data.optBoolean("isPlayMethod", false) else true

        val autoplay = data.optBoolean("autoplay")

        val loop = data.optBoolean("loop")

        val volume = data.optDouble("volume", 1.0)

        val playbackRate = data.optDouble("playbackRate", 1.0).coerceAtLeast(0.5).coerceAtMost(2.0)

        manager.updateSource(id, src, isPlayMethod || autoplay, loop, startTime, false, volume.toFloat(), playbackRate.toFloat())

        callback.onSuccess(null)
    }

    private fun stop(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        manager.stop(id)
        callback.onSuccess(null)
    }

    private fun pause(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        manager.pause(id)
        callback.onSuccess(null)
    }

    private fun seek(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }

        val data = param.optJSONObject("data")
        if (data == null || ExtArgParser.isEmpty(data)) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }

        // A data object without position still passes the check above and sends 0.0.
        val position = data.optDouble("position", 0.0)

        manager.seek(id, position)

        callback.onSuccess(null)
    }

    /**
     * Each call resets both options, and an absent key reads as true, so sending only
     * {"speakerOn": false} sets speakerOn to false and mixWithOther to false.
     */
    private fun setInnerAudioOption(param: JSONObject, callback: ICallback) {
        speakerOn = param.optBoolean("speakerOn", true)
        mixWithOther = param.optBoolean("mixWithOther", true)

        // Mixing with other audio is only allowed while the speaker is on
        if (!speakerOn) mixWithOther = false

        callback.onSuccess(null)
    }

    /**
     * Both getters return true until setInnerAudioOption changes them.
     */
    fun isSpeakerOn() = speakerOn
    fun isMixWithOther() = mixWithOther
}
