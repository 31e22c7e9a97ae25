/*
 * Parses JSON camera commands from a page and applies them to the camera that the shared
 * CameraManager tracks for the hosting activity. handleCommand reads webviewId and cname, then
 * stores the new setting in that webview's params so a hidden camera keeps it. It changes the live
 * camera only when that webview's camera is not hidden. Results go back through postResult, which
 * posts an errMsg response to the page callback on the main thread. A false return means the
 * command was not handled here.
 */
package com.syvonix.lib.applet.page.camera

import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera.realistic.CameraScanner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.toActivity
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.utils.AppHandler
import org.json.JSONException
import org.json.JSONObject

class CameraCommandHandler(private val pageCore: PageView) {

    /**
     * Created on first use, so the page context must already resolve to a FinAppHomeActivity when
     * the first command arrives.
     */
    private val cameraManager by lazy {
        CameraManager.getInstance(pageCore.context.toActivity<FinAppHomeActivity>())
    }

    @Throws(JSONException::class)
    fun handleCommand(command: String?, callbackId: String?): Boolean {
        if (command == null) return false
        val data = JSONObject(command)
        val webviewId = data.optInt("webviewId")
        val hasCamera = cameraManager.hasCamera() || cameraManager.isCameraHidden(webviewId)
        if (!hasCamera) return false
        val cname = data.optString("cname")
        // 对hidden camera也进行处理，保证对应的camera在显示出来后之前保存配置能正确显示
        when (cname) {
            "devicePosition" -> {
                // Any value other than front or back becomes back, so "left" is treated as "back".
                val devicePosition = data.optString("data", "back").let {
                    if (it == "front" || it == "back") it else "back"
                }
                val params = cameraManager.getParams(webviewId)
                params?.put("devicePosition", devicePosition)
                if (!cameraManager.isCameraHidden(webviewId)) {
                    val scannerCamera = cameraManager.getActiveCamera() as CameraScanner?
                    if (scannerCamera != null) {
                        // The first id is used for every position except front, the same way
                        // CameraEmbeddedClient.startCamera picks it.
                        val cameraIds = scannerCamera.getCameraIds()
                        if (devicePosition != "front") {
                            scannerCamera.switchCamera(cameraIds.first)
                        } else {
                            scannerCamera.switchCamera(cameraIds.second)
                        }
                    }
                    postResult(callbackId, "updateCamera:ok")
                } else {
                    return false
                }
            }
            "flash" -> {
                // Unknown modes become auto, and torch is accepted next to on, off and auto.
                val mode = data.optString("data", "auto").let {
                    when (it) {
                        "on", "off", "auto", "torch" -> it
                        else -> "auto"
                    }
                }
                // The mode is stored in the hide params keyed by the current camera's view id. A
                // view id that is not an Int ends the command with false before anything is
                // stored.
                val viewId = cameraManager.getCurrentCamera()?.getViewId() as? Int ?: return false
                cameraManager.getHideParams(viewId).setFlash(mode)
                cameraManager.getParams(webviewId)?.put("flash", mode)
                if (!cameraManager.isCameraHidden(webviewId)) {
                    cameraManager.getCurrentCamera()?.setPrompt(mode)
                    postResult(callbackId, "updateCamera:ok")
                } else {
                    // While the camera is hidden, the mode is still stored in both params maps,
                    // but the caller gets updateCamera:fail.
                    postResult(callbackId, "updateCamera:fail")
                }

            }
            "frameSize" -> {
                // This branch reads the top-level frameSize key rather than data. Anything other
                // than small, medium or large becomes medium.
                val frameSize = data.optString("frameSize", "medium").let {
                    when (it) {
                        "small", "medium", "large" -> it
                        else -> "medium"
                    }
                }
                cameraManager.getParams(webviewId)?.put("frameSize", frameSize)
                if (!cameraManager.isCameraHidden(webviewId)) {
                    if (frameSize.isNotEmpty()) {
                        cameraManager.getCurrentCamera()?.setPath(frameSize)
                        postResult(callbackId, "updateCamera:ok")
                    }
                } else {
                    return false
                }
            }
            "updateTCCamera" -> {
                val hide = data.optBoolean("hide", false)
                // The hidden flag is recorded before the current camera is paused or resumed. This
                // command posts no callback result.
                cameraManager.setCameraHidden(webviewId, hide)
                if (hide) {
                    cameraManager.getCurrentCamera()?.pause()
                } else {
                    cameraManager.getCurrentCamera()?.resume()
                }
            }
            else -> return false
        }

        return true
    }

    /**
     * Because the work runs on the main handler, the page callback fires after handleCommand has
     * returned. The optional callback can add fields to respJson before it is serialised for
     * invokeCallbackHandler.
     */
    fun postResult(callbackId: String?, msg: String, callback: ((JSONObject) -> Unit)? = null) {
        AppHandler.getMainHandler().post {
            val respJson = JSONObject()
            respJson.put("errMsg", msg)
            callback?.invoke(respJson)
            pageCore.invokeCallbackHandler(callbackId, respJson.toString())
        }
    }
}
