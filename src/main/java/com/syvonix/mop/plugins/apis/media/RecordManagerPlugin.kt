/*
 * Exposes a "recorderManager" applet API that drives the shared RecordHelper recorder through
 * start, pause, resume and stop commands chosen by the "method" field. Start and resume first pass
 * through a scope check in requestRecordScope. Start then asks for the RECORD_AUDIO permission,
 * builds a RecorderConfig, installs frame, state and result listeners on the singleton, and begins
 * recording. Most outcomes are reported twice: once through the ICallback and once as an
 * "onRecorderManager" event pushed to the host activity by sendRecorderEvent. The recorder state,
 * the lazily created AudioFrameManager and pluginHash tie the calls together, and onDestroy stops
 * a running recording and releases them.
 */
package com.syvonix.mop.plugins.apis.media

import android.app.Activity
import android.content.Context
import android.media.AudioFormat
import android.media.MediaRecorder
import com.google.gson.JsonObject
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.disableAuthorizedMsg
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.api.unauthorizedMsg
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.media.recorder.utils.FileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecorderConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class RecordManagerPlugin(activity: Activity) : AppletApi(activity) {
    /**
     * Casts the Context to Activity, so passing a non-Activity context throws ClassCastException
     * at construction.
     */
    constructor(context: Context) : this(context as Activity)

    companion object {
        private const val TAG = "RecordManagerPlugin"
        private const val RECORD_RUN_FOREGROUND_SCOPE = "scope.record"
    }

    /**
     * A further cast: construction fails unless the activity is a FinAppHomeActivity, which
     * supplies the app id, config, permission requests and event delivery used below.
     */
    private val homeActivity: FinAppHomeActivity = context as FinAppHomeActivity
    /**
     * Captured once so that notifyUsingRecord and every cancelUsing call report recorder use under
     * the same key for this plugin instance.
     */
    private val pluginHash: Int = hashCode()

    /**
     * 音频帧缓冲区管理
     */
    private lateinit var audioFrameManager: AudioFrameManager

    /**
     * Lazy, so the scope manager and temp directory provider are built only when a command first
     * needs them.
     */
    private val scopeManager: AppletScopeManager by lazy {
        AppletScopeManager(homeActivity, homeActivity.appId)
    }
    private val tempDirProvider: AppletTempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(homeActivity, homeActivity.mAppConfig)
    }

    /**
     * Passes only "data" to startRecord, which treats a null value as a failure, but passes the
     * whole param to pauseRecord so it can read "type"; an unknown method fails with no event.
     */
    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        val methodName = param.optString("method")
        val data = param.optJSONObject("data")
        when (methodName) {
            "start" -> requestRecordScope(callback) {
                startRecord(
                    event,
                    data,
                    callback
                )
            }
            "pause" -> pauseRecord(param, callback)
            "stop" -> stopRecord(callback)
            "resume" -> resumeRecord(callback)
            else -> callback.onFail()
        }
    }

    override fun apis(): Array<String> = arrayOf(
        "recorderManager"
    )

    /**
     * Stops the recorder singleton unless it is idle, so a recording started here does not go on
     * after the plugin is gone, then frees the frame buffer and clears the recording-use mark.
     */
    override fun onDestroy() {
        super.onDestroy()
        RecordHelper.getInstance().run {
            if (state() != RecordHelper.State.IDLE) stop()
        }
        if (::audioFrameManager.isInitialized) audioFrameManager.release()
        homeActivity.cancelUsing(pluginHash, true)
    }

    private fun stopRecord(callback: ICallback) {
        // Success returns an empty result only; the "onStop" event with the file comes later from
        // the result listener installed in startRecord.
        when (RecordHelper.getInstance().state()) {
            RecordHelper.State.RECORDING,
            RecordHelper.State.PAUSE -> {
                RecordHelper.getInstance().stop()
                callback.onSuccess(JSONObject())
            }
            RecordHelper.State.IDLE -> {
                callback.fail("audio is stop, don't stop record again")
                val data = JsonObject()
                data.addProperty("errMsg", "operateRecorder:fail audio is stop, don't stop record again")
                sendRecorderEvent("onError", data)
            }
            else -> {
                callback.onFail()
                val data = JsonObject()
                data.addProperty("errMsg", "operateRecorder:fail stop record fail")
                sendRecorderEvent("onError", data)
            }
        }
    }

    /**
     * Runs the action only when the scope is granted; on denial it records the refusal with the
     * scope manager and reports errno 103, so the action never runs.
     */
    private fun requestRecordScope(callback: ICallback, action: () -> Unit) {
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope(RECORD_RUN_FOREGROUND_SCOPE)
        scopeManager.requestScope(scopeRequest) { granted ->
            if (granted) {
                action.invoke()
            } else {
                scopeManager.authResultCallback(RECORD_RUN_FOREGROUND_SCOPE, false)
                callback.fail("auth deny")
                val data = JsonObject()
                data.addProperty("errMsg", "operateRecorder:fail auth deny")
                data.addProperty("errno", 103)
                sendRecorderEvent("onError", data)
            }
        }
    }

    /**
     * Only the IDLE state starts a recording and RECORDING is rejected; null data or any other
     * state falls through to the generic failure at the end.
     */
    private fun startRecord(event: String, data: JSONObject?, callback: ICallback) {
        if (data != null) {
            when (RecordHelper.getInstance().state()) {
                RecordHelper.State.IDLE -> {
                    // Duration defaults to 60000 and any value of zero or less is rejected before
                    // the permission request.
                    val duration = data.optInt("duration", 60000)
                    if (duration <= 0) {
                        callback.fail("start record fail")
                        val response = JsonObject()
                        response.addProperty("errMsg", "operateRecorder:fail start record fail")
                        sendRecorderEvent("onError", response)
                        return
                    }
                    // Multiplier applied to frameSize for every write to the frame manager, e.g.
                    // frameSize 10 gives 10240.
                    val keepFrameDuration = 1024
                    // Caps the duration at 600000, e.g. 900000 becomes 600000 while 30000 stays
                    // 30000.
                    val maxDuration = minOf(duration, 600 * 1000).toLong()
                    val sampleRate = data.optInt("sampleRate", 8000)
                    val channelCount =
                        data.optInt("numberOfChannels", 2)
                    val format = data.optString("format", "mp3")
                    // Read as a long so values above Int.MAX_VALUE can be caught and rejected
                    // below; the default 0, or any negative value, turns off frame delivery in the
                    // frame listener.
                    val frameSize = data.optLong("frameSize", 0)
                    if (frameSize > Int.MAX_VALUE) {
                        callback.fail(
                            "start record fail frameSize is greater than ${Int.MAX_VALUE}"
                        )
                        val response = JsonObject()
                        response.addProperty(
                            "errMsg",
                            "operateRecorder:fail frameSize is greater than ${Int.MAX_VALUE}"
                        )
                        sendRecorderEvent("onError", response)
                        return
                    }
                    val audioSource = data.optString("audioSource", "auto")

                    // Each of the three outcomes reports to authResultCallback, so the scope
                    // result matches the permission result; nothing happens until go() is called.
                    homeActivity.askForPermissions(
                        android.Manifest.permission.RECORD_AUDIO
                    ).onGranted {
                            scopeManager.authResultCallback(
                                RECORD_RUN_FOREGROUND_SCOPE,
                                true
                            )

                            val recorderConfig = RecorderConfig()
                            recorderConfig.setSampleRate(sampleRate)
                            // Unknown sources, including the default "auto", map to
                            // MediaRecorder.AudioSource.DEFAULT.
                            recorderConfig.setAudioSource(when(audioSource){
                                "mic" -> MediaRecorder.AudioSource.MIC
                                "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
                                "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                                "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
                                else -> MediaRecorder.AudioSource.DEFAULT
                            })
                            // The directory is only read here; buildRecordPath creates it before
                            // recording starts.
                            recorderConfig.setRecordDir(tempDirProvider.getDirForWrite().absolutePath)

                            // Only "pcm" also matches in upper case; other unknown or differently
                            // cased values, such as "ogg" or "AAC", fall back to MP3.
                            val recordFormat = when (format) {
                                "pcm", "PCM" -> RecorderConfig.Format.PCM
                                "aac" -> RecorderConfig.Format.AAC
                                "mp3" -> RecorderConfig.Format.MP3
                                "wav" -> RecorderConfig.Format.WAV
                                else -> RecorderConfig.Format.MP3
                            }
                            recorderConfig.setFormat(recordFormat)
                            recorderConfig.setChannelConfig(
                                if (channelCount == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
                            )
                            //标注最长录制时间
                            recorderConfig.setDuration(maxDuration)

                            // Built once and reused, but start() is called on every recording
                            // start.
                            if (!::audioFrameManager.isInitialized) {
                                audioFrameManager = AudioFrameManager(homeActivity)
                            }
                            audioFrameManager.start()
                            // Buffers each frame unless frames are off or the state is FINISH; the
                            // final flush happens in the state listener when FINISH arrives.
                            RecordHelper.getInstance().setFrameListener {
                                if (frameSize <= 0) return@setFrameListener
                                when (RecordHelper.getInstance().state()) {
                                    RecordHelper.State.FINISH -> {
                                    }
                                    else -> audioFrameManager.write(
                                        it,
                                        frameSize * keepFrameDuration,
                                        false
                                    )
                                }
                            }
                            RecordHelper.getInstance().setStateListener(object :
                                RecordStateListener {
                                // RECORDING marks the activity as using the recorder; every other
                                // state, including PAUSE, clears that mark.
                                override fun onStateChanged(state: RecordHelper.State) {
                                    if (state == RecordHelper.State.RECORDING) {
                                        homeActivity.notifyUsingRecord(pluginHash)
                                    } else {
                                        homeActivity.cancelUsing(
                                            pluginHash,
                                            true
                                        )
                                    }
                                    // On FINISH a null frame with the final flag set is written to
                                    // the frame manager, using the same size as the frame
                                    // listener.
                                    if (state == RecordHelper.State.FINISH) {
                                        audioFrameManager.write(
                                            null,
                                            frameSize * keepFrameDuration,
                                            true
                                        )
                                    }
                                }

                                // Clears the recording-use mark and forwards the recorder's
                                // message as an "onError" event with errCode 10001.
                                override fun onError(error: String) {
                                    homeActivity.cancelUsing(
                                        pluginHash,
                                        true
                                    )
                                    val response = JsonObject()
                                    response.addProperty("errCode", 10001)
                                    response.addProperty("errMsg", error)
                                    sendRecorderEvent("onError", response)
                                }
                            })
                            RecordHelper.getInstance().setResultListener { file, duration ->
                                val recordPath = "finfile://${
                                    file.absolutePath.substringAfterLast("/")
                                }"
                                val response = JsonObject()
                                response.addProperty("tempFilePath", recordPath) //录音文件
                                response.addProperty("duration", duration)
                                response.addProperty("fileSize", file.length())
                                sendRecorderEvent("onStop", response)
                            }
                            // buildRecordPath returns null when the directory cannot be created,
                            // and that null is passed to start as it is.
                            RecordHelper.getInstance()
                                .start(
                                    buildRecordPath(
                                        recorderConfig.recordDir,
                                        recorderConfig.format
                                    ), recorderConfig
                                )

                            // Success and "onStart" are sent right after start is called, without
                            // waiting for the state listener to see RECORDING.
                            callback.onSuccess(JSONObject())
                            sendRecorderEvent("onStart", JsonObject())
                        }.onDenied { permissions ->
                            scopeManager.authResultCallback(
                                RECORD_RUN_FOREGROUND_SCOPE,
                                false
                            )
                            callback.unauthorized(event, permissions)
                            val response = JsonObject()
                            response.addProperty(
                                "errMsg",
                                unauthorizedMsg("operateRecorder", permissions)
                            )
                            sendRecorderEvent("onError", response)
                        }.onDisallowByApplet {
                            scopeManager.authResultCallback(
                                RECORD_RUN_FOREGROUND_SCOPE,
                                false
                            )
                            callback.disableAuthorized(event)
                            val response = JsonObject()
                            response.addProperty(
                                "errMsg",
                                disableAuthorizedMsg("operateRecorder")
                            )
                            sendRecorderEvent("onError", response)
                        }
                        .go()
                    // Returns so the asynchronous permission flow is not followed by the generic
                    // failure below.
                    return
                }
                RecordHelper.State.RECORDING -> {
                    callback.fail("audio is recording, don't start record again")
                    val response = JsonObject()
                    response.addProperty(
                        "errMsg",
                        "operateRecorder:fail audio is recording, don't start record again"
                    )
                    sendRecorderEvent("onError", response)
                    return
                }
                else -> {
                }
            }
        }
        // Reached for null data and for states other than IDLE and RECORDING, such as PAUSE.
        callback.fail("start record fail")
        val response = JsonObject()
        response.addProperty("errMsg", "operateRecorder:fail start record fail")
        sendRecorderEvent("onError", response)
    }

    /**
     * Produces "<dir>/tmp_record_<yyyyMMdd_HH_mm_ss><extension>", with the format supplying the
     * extension, or null if the directory cannot be created.
     */
    private fun buildRecordPath(dir: String, format: RecorderConfig.Format): String? {
        return if (!FileUtils.createDir(dir)) {
            FLog.w(TAG, "文件夹创建失败：$dir")
            null
        } else {
            val recordName = String.format(
                Locale.getDefault(),
                "tmp_record_%s",
                FileUtils.now(SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE))
            )
            String.format(
                Locale.getDefault(),
                "%s/%s%s",
                dir,
                recordName,
                format.extension
            )
        }
    }

    /**
     * Pauses only from RECORDING; a second pause is rejected with its own message, and every other
     * state fails.
     */
    private fun pauseRecord(data: JSONObject, callback: ICallback) {
        when (RecordHelper.getInstance().state()) {
            RecordHelper.State.RECORDING -> {
                RecordHelper.getInstance().pause()
                callback.onSuccess(JSONObject())
                sendRecorderEvent("onPause", JsonObject())
            }
            RecordHelper.State.PAUSE -> {
                callback.fail("audio is pause, don't pause record again")
                val response = JsonObject()
                response.addProperty("errMsg", "operateRecorder:fail audio is pause, don't pause record again")
                sendRecorderEvent("onError", response)
            }
            else -> {
                // A pause sent as the app goes to the background while not recording returns
                // silently, with neither a callback nor an event.
                if (data.has("type") && data.optString("type") == "onAppEnterBackground") return
                callback.onFail()
                val response = JsonObject()
                response.addProperty("errMsg", "operateRecorder:fail pause record fail")
                sendRecorderEvent("onError", response)
            }
        }
    }

    /**
     * Only PAUSE resumes, and only after the scope is granted again, so the result may arrive
     * later; RECORDING is rejected, and other states reach the fallback failure.
     */
    private fun resumeRecord(callback: ICallback) {
        when (RecordHelper.getInstance().state()) {
            RecordHelper.State.RECORDING -> {
                callback.fail("audio is recording, don't resume record again")
                val response = JsonObject()
                response.addProperty(
                    "errMsg",
                    "operateRecorder:fail audio is recording, don't resume record again"
                )
                sendRecorderEvent("onError", response)
                return
            }
            RecordHelper.State.PAUSE -> {
                requestRecordScope(callback) {
                    RecordHelper.getInstance().resume()
                    callback.onSuccess(JSONObject())
                    sendRecorderEvent("onResume", JsonObject())
                }
                return
            }
            else -> {
            }
        }
        //最终的失败兜底处理
        callback.onFail()
        // Sent for every state except RECORDING and PAUSE, both of which return above.
        val response = JsonObject()
        response.addProperty("errMsg", "operateRecorder:fail resume record fail")
        sendRecorderEvent("onError", response)
    }

    /**
     * Wraps the event name and payload as {"method": ..., "data": ...} and sends the JSON text to
     * the host activity under "onRecorderManager".
     */
    private fun sendRecorderEvent(method: String, data: JsonObject?) {
        val response = JsonObject()
        response.addProperty("method", method)
        response.add("data", data)
        homeActivity.subscribeHandler(
            "onRecorderManager",
            response.toString(), 0, null
        )
    }
}
