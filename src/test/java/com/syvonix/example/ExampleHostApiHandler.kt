/*
 * Each method prints its input and answers from that input alone; no state is kept between calls.
 */
package com.syvonix.example

import android.graphics.Bitmap
import com.syvonix.lib.applet.ipc.IpcRequest
import com.syvonix.lib.applet.sdk.api.IHostApiHandler
import org.json.JSONObject

/** The example host's answers to the applet's host calls: it prints what each call is given and answers from it. */
class ExampleHostApiHandler : IHostApiHandler {

    override fun getPhoneNumber(callback: IpcRequest.Callback?) {
        println("Host: getPhoneNumber")
        // The callback is nullable, so when none is given the call prints but answers nothing.
        callback?.onSuccess(JSONObject().put("phoneNumber", "+1 555 0100").toString())
    }

    override fun chooseAvatar(callback: IpcRequest.Callback?) {
        println("Host: chooseAvatar")
        callback?.onSuccess(JSONObject().put("avatarUrl", "file:///example/avatar.png").toString())
    }

    override fun launchApp(appParameter: String?): Boolean {
        println("Host: launchApp $appParameter")
        return appParameter != null
    }

    override fun contact(params: String): Boolean {
        println("Host: contact $params")
        // Throws JSONException when params is not a JSON object; a missing sendMessagePath gives
        // an empty string, so the answer is false.
        return JSONObject(params).optString("sendMessagePath").isNotEmpty()
    }

    override fun shareAppMessage(params: String, bitmap: Bitmap?, callback: IpcRequest.Callback) {
        println("Host: shareAppMessage ${JSONObject(params).optJSONObject("params")} cover ${bitmap?.width}x${bitmap?.height}")
        // Succeeds with a null result only when a cover bitmap came; otherwise it fails with code
        // -1.
        if (bitmap != null) callback.onSuccess(null) else callback.onFailure(-1, "no cover")
    }
}
