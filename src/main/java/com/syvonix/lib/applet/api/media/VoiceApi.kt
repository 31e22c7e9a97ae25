package com.syvonix.lib.applet.api.media

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import org.json.JSONArray
import org.json.JSONObject

class VoiceApi(
    activity: FinAppHomeActivity
) : BaseApi(activity) {

    /**
     * The manager gets a null InnerAudioModule, which it passes on to every context it creates.
     */
    private val innerAudioContextManager by lazy {
        InnerAudioContextManager(null, activity)
    }
    /**
     * Absolute path of the voice last started, which is also the id used to pause or remove its
     * context; it is reset to null after stop.
     */
    private var currentPath: String? = null
    private val appContext = activity.appContext

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "playVoice" -> play(param, callback)
            "pauseVoice" -> pause(callback)
            "stopVoice" -> stop(callback)
            "getAvailableAudioSources" -> getAvailableAudioSources(callback)
        }
    }

    override fun onPause() {
        super.onPause()
        currentPath?.let {
            innerAudioContextManager.pause(it)
        }
    }

    /**
     * 暂时安卓没有，为了避免报错只是返回固定列表
     */
    private fun getAvailableAudioSources(callback: ICallback) {
        val result = JSONObject()
        val array = JSONArray()
        array.put("auto");array.put("mic");array.put("camcorder");array.put("voice_recognition");array.put("voice_communication")
        result.put("audioSources", array)
        result.put("errMsg", "getAvailableAudioSources:ok")
        callback.onSuccess(result)
    }

    private fun play(param: JSONObject, callback: ICallback) {
        if (param.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val localPath = getLocalPath(param.optString("filePath"))
        if (localPath.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val duration = param.optLong("duration")
        // optLong yields 0 when duration is missing or not a number, so an absent duration fails
        // with "duration invalid".
        if (duration <= 0) {
            fail(callback, "duration invalid")
            return
        }
        val audioContext = innerAudioContextManager.findContext(localPath)
        // For a new file, the previous file's context is stopped and removed before the new one is
        // added, and updateSource with autoplay true then starts it. When playback ends, the
        // listener removes the context but leaves currentPath set.
        if (audioContext == null) {
            currentPath?.let {
                innerAudioContextManager.remove(it)
            }
            currentPath = localPath
            innerAudioContextManager.addContext(
                localPath, localPath, 0.0, false, false, 1f, 1f, duration,
                object : InnerAudioContext.OnEndedListener {
                    override fun onEnded() {
                        innerAudioContextManager.remove(localPath)
                    }
                }
            )
            innerAudioContextManager.updateSource(localPath, localPath, true, false, 0.0, false, 1f, 1f, duration)
        } else {
            currentPath = localPath
            audioContext.updateSource(localPath, true, false, 0.0, false, 1f, 1f, duration)
        }
        callback.onSuccess(null)
    }

    private fun pause(callback: ICallback) {
        // Fails when no voice is current, for example before any playVoice or after stopVoice.
        if (currentPath.isNullOrBlank()) {
            callback.onFail()
            return
        }
        currentPath?.let {
            innerAudioContextManager.pause(it)
        }
        callback.onSuccess(null)
    }

    private fun stop(callback: ICallback) {
        if (currentPath.isNullOrBlank()) {
            callback.onFail()
            return
        }
        currentPath?.let {
            innerAudioContextManager.remove(it)
        }
        currentPath = null
        callback.onSuccess(null)
    }

    private fun getLocalPath(path: String?): String? {
        if (path.isNullOrBlank()) {
            return null
        }
        if (URLUtil.isNetworkUrl(path)) {
            return null
        }

        if (path.startsWith("finfile://")) {
            return appContext.appConfig.getLocalFileAbsolutePath(context, path)
        }
        return null
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "playVoice", "pauseVoice", "stopVoice", "getAvailableAudioSources"
        )
    }
}
