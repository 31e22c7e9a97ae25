/*
 * Keeps the camera bookkeeping of one activity: a stack of scanners with the newest as current,
 * per-web-view settings and hidden flags, and hide-time settings by view id. getInstance gives one
 * instance per activity. Nothing here opens or closes a camera; callers drive the scanners and
 * only record them here.
 */
package com.syvonix.lib.applet.camera

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.realistic.CameraScanner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.scan.CodeScanner
import org.json.JSONObject
import java.util.WeakHashMap

/**
 * The page cameras of one activity: the open ones, the last added being current, the settings
 * the page gave each web view's camera, and which web views hide theirs.
 */
class CameraManager private constructor() {

    /** Settings kept for a hidden camera until it shows again. */
    class HideParams {
        var flash: String? = null
            private set

        fun setFlash(flash: String) {
            this.flash = flash
        }
    }

    /**
     * Order matters: the last element is the current camera.
     */
    private val cameras = ArrayList<CameraScanner>()
    private val params = HashMap<Int, JSONObject>()
    private val hideParams = HashMap<Int, HideParams>()
    private val hidden = HashSet<Int>()

    fun addCamera(camera: CameraScanner) {
        // Removing first means a re-added camera moves to the end and becomes current, without a
        // duplicate.
        cameras.remove(camera)
        cameras.add(camera)
        (camera.getTag(R.id.fin_applet_camera_webview_id) as? Int)?.let { params.getOrPut(it) { JSONObject() } }
    }

    fun removeCamera(camera: CameraScanner) {
        cameras.remove(camera)
    }

    fun hasCamera(): Boolean = cameras.isNotEmpty()

    fun getCurrentCamera(): CameraScanner? = cameras.lastOrNull()

    /** The current camera unless it is paused. */
    fun getActiveCamera(): CodeScanner<Int>? = getCurrentCamera()?.takeIf { !it.isPaused() }

    fun getParams(webviewId: Int): JSONObject? = params[webviewId]

    /**
     * Creates and keeps an empty HideParams on first request, so the result is never null.
     */
    fun getHideParams(viewId: Int): HideParams = hideParams.getOrPut(viewId) { HideParams() }

    fun isCameraHidden(webviewId: Int): Boolean = webviewId in hidden

    fun setCameraHidden(webviewId: Int, hide: Boolean) {
        if (hide) hidden.add(webviewId) else hidden.remove(webviewId)
    }

    companion object {
        /**
         * Weak keys let a finished activity's manager be collected once nothing else holds the
         * activity.
         */
        private val instances = WeakHashMap<FinAppHomeActivity, CameraManager>()

        fun getInstance(activity: FinAppHomeActivity): CameraManager = instances.getOrPut(activity) { CameraManager() }
    }
}
