/*
 * Builds its activity's modules once, on first use, and indexes them by the event names they list.
 * The bridge entries (invoke, handleEvent) and the mop entry (invoke with a mop Event) look up the
 * module, parse the params and go through call. call records an ApiModule's callback so that
 * onActivityResult can answer it later. invokeSync reaches only SyncApi modules. The lifecycle
 * methods forward to every module in list order.
 */
package com.syvonix.lib.applet.api

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.canvas.CanvasApi
import com.syvonix.lib.applet.api.debug.RemoteDebugApi
import com.syvonix.lib.applet.api.device.AccelerometerApi
import com.syvonix.lib.applet.api.device.AccessibilityApi
import com.syvonix.lib.applet.api.device.CompassApi
import com.syvonix.lib.applet.api.file.RequestCacheModule
import com.syvonix.lib.applet.api.media.ImageInfoApi
import com.syvonix.lib.applet.api.media.ImageModule
import com.syvonix.lib.applet.api.media.InnerAudioModule
import com.syvonix.lib.applet.api.media.LivePlayerModule
import com.syvonix.lib.applet.api.media.LivePusherModule
import com.syvonix.lib.applet.api.media.NativeViewModule
import com.syvonix.lib.applet.api.media.VoiceApi
import com.syvonix.lib.applet.api.memory.MemoryWarningModule
import com.syvonix.lib.applet.api.network.networkApis
import com.syvonix.lib.applet.api.nfc.NfcModule
import com.syvonix.lib.applet.api.menu.MenuApi
import com.syvonix.lib.applet.api.network.BackgroundFetchApi
import com.syvonix.lib.applet.api.nonbusinessdomain.NonBusinessDomainApi
import com.syvonix.lib.applet.api.share.ShareAppMessageApi
import com.syvonix.lib.applet.api.supervise.SuperviseApi
import com.syvonix.lib.applet.api.ui.AlertApi
import com.syvonix.lib.applet.api.ui.ButtonApi
import com.syvonix.lib.applet.api.ui.RouteApi
import com.syvonix.lib.applet.api.ui.ToastApi
import com.syvonix.lib.applet.api.userprofile.UserProfileApi
import com.syvonix.lib.applet.api.vconsole.VConsoleApi
import com.syvonix.lib.applet.api.worker.WorkerModule
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.mop.plugins.apis.location.LocationPlugin
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin
import org.json.JSONObject

/**
 * Routes the API calls of an applet's JavaScript to the native module whose apis() lists the
 * event, sends the answers back through the bridge the call came from, and tells the modules of
 * the activity's lifecycle.
 */
class ApisManager(val activity: Activity) {

    /**
     * Lazy, so the list is built at the first event or lifecycle call and is fixed after that.
     * Only the first six modules work with any Activity; the rest join only when the activity is a
     * FinAppHomeActivity or implements ApiListener. The order here is the order in which lifecycle
     * calls reach modules, and it decides which module wins a name that two modules list.
     */
    private val apis: List<BaseApi> by lazy {
        val list = mutableListOf(
            AccelerometerApi(activity), CompassApi(activity), AccessibilityApi(activity),
            MemoryWarningModule(activity), MenuApi(activity), AlertApi(activity)
        )
        (activity as? FinAppHomeActivity)?.let { list += listOf(InnerAudioModule(it), VoiceApi(it), LivePusherModule(it), LivePlayerModule(it), NativeViewModule(it)) }
        (activity as? ApiListener)?.let {
            list += listOf(ButtonApi(activity, it), UserProfileApi(activity, it), ImageInfoApi(activity, it), ShareAppMessageApi(activity, it))
        }
        (activity as? ApiListener)?.let { list += listOf(RequestCacheModule(activity, it), BackgroundFetchApi(activity, it)) }
        (activity as? FinAppHomeActivity)?.let { list += listOf(SuperviseApi(it, it.appContext), NonBusinessDomainApi(it), RemoteDebugApi(it, it), WorkerModule(it)) }
        (activity as? ApiListener)?.let { list += networkApis(activity, it) }
        (activity as? FinAppHomeActivity)?.let { list += listOf(LocationPlugin(it), RecordManagerPlugin(it)) }
        (activity as? FinAppHomeActivity)?.let { list += NfcModule(it) }
        (activity as? FinAppHomeActivity)?.let { list += VConsoleApi(it) }
        (activity as? FinAppHomeActivity)?.let { list += ImageModule(it, it) }
        (activity as? FinAppHomeActivity)?.let { list += CanvasApi(it, it) }
        (activity as? FinAppHomeActivity)?.let { list += listOf(RouteApi(it), ToastApi(it)) }
        list
    }

    /**
     * toMap keeps the last pair for a repeated key, so when two modules list the same event name,
     * the one later in apis answers it. A name no module lists is absent and answers not
     * supported.
     */
    private val apiByEvent by lazy { apis.flatMap { api -> api.apis().map { it to api } }.toMap() }

    /** The callback of each module's last call, which the results of the activities it starts answer. */
    private val lastCallbacks = HashMap<BaseApi, ICallback>()

    /** Answers [event] through [bridge]'s callback. */
    fun invoke(event: Event, bridge: IBridge) = dispatch(event) { bridge.callback(event.callbackId, it) }

    /** Answers [event], called from a web page, through [bridge]'s web callback. */
    fun handleEvent(event: Event, bridge: IBridge) = dispatch(event) { bridge.webCallback(event.callbackId, it) }

    /** Answers [event] at once; only a [SyncApi] answers so. */
    fun invokeSync(event: Event): String? {
        // A module that lists the name but is not a SyncApi answers as an unknown name does, for
        // example the text {"errMsg":"foo:fail not supported"}.
        val api = apiByEvent[event.name] as? SyncApi ?: return notSupported(event.name)
        return api.invoke(event.name, params(event.params))
    }

    /** The module that answers [event], as the results of the activities it starts go to it. */
    fun getApiInstance(event: com.syvonix.mop.interfaces.Event): ApiModule? = apiByEvent[event.name] as? ApiModule

    /** Answers [event], a call from the mop plug-in's host, through the event's own callback. */
    fun invoke(event: com.syvonix.mop.interfaces.Event) {
        // Unlike dispatch, the failure goes to the event's own callback as a JSONObject, not as
        // text.
        val api = apiByEvent[event.name] ?: return event.callback.onFail(apiFail(event.name, "not supported"))
        call(api, event.name, params(event.params), event.callback)
    }

    private fun dispatch(event: Event, answer: (String) -> Unit) {
        val name = event.name
        val api = apiByEvent[name] ?: return answer(notSupported(name))
        // Turns each answer into JSON text for answer. For event getFoo, onSuccess({"x":1}) gives
        // {"x":1,"errMsg":"getFoo:ok"} and onSuccess(null) gives {"errMsg":"getFoo:ok"}. A result
        // that already carries errMsg is sent unchanged. onFail() and onFail(null) both give
        // {"errMsg":"getFoo:fail"}.
        val callback = object : ICallback {
            override fun onSuccess(result: JSONObject?) =
                answer((result ?: JSONObject()).apply { if (!has("errMsg")) put("errMsg", "$name:ok") }.toString())

            override fun onFail() = answer(apiFailString(name))

            override fun onFail(result: JSONObject?) = answer((result ?: apiFail(name)).toString())
        }
        call(api, name, params(event.params), callback)
    }

    private fun call(api: BaseApi, name: String?, params: JSONObject, callback: ICallback) {
        // Only the newest callback per module is kept: a second call to the same module replaces
        // the first, so activity results answer the newest call.
        if (api is ApiModule) lastCallbacks[api] = callback
        if (api is AppletApi) {
            // AppletApi's three-argument invoke does nothing, so an AppletApi must get the
            // four-argument call. The appId is null when the activity is not an ApiListener.
            api.invoke((activity as? ApiListener)?.appContext?.appId, name, params, callback)
        } else {
            api.invoke(name, params, callback)
        }
    }

    /**
     * Null or blank text becomes an empty object. Other text must be a JSON object, or the
     * JSONObject constructor throws JSONException out to the caller.
     */
    private fun params(params: String?) = params?.takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject()

    private fun notSupported(name: String?) = apiFail(name, "not supported").toString()

    /**
     * Like the other lifecycle calls, the first one builds all modules if no event has done so
     * yet.
     */
    fun onCreate() = apis.forEach { it.onCreate() }

    fun onResume() = apis.forEach { it.onResume() }

    fun onPause() = apis.forEach { it.onPause() }

    fun onDestroy() = apis.forEach { it.onDestroy() }

    fun onNewIntent(intent: Intent?) = apis.forEach { it.onNewIntent(intent) }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every module with a recorded callback gets every result, whatever its requestCode. The
        // cast holds because call records only ApiModule instances.
        lastCallbacks.forEach { (api, callback) -> (api as ApiModule).onActivityResult(requestCode, resultCode, data, callback) }
    }
}
