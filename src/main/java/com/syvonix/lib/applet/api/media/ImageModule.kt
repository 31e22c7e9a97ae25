/*
 * Routes image-related applet calls (choosing, previewing images or media, compressing, and saving
 * to the photo album) to a lazily built ImageModuleHandler that does the actual work. invoke picks
 * the method by event name, and apis reports the same five names. Saving first asks
 * AppletScopeManager for the album-write scope and reaches the handler only once that scope is
 * granted. Activity results and onDestroy are passed on to the handler, but onDestroy skips a
 * handler that was never created.
 */
package com.syvonix.lib.applet.api.media

import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.ApiModule
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

internal class ImageModule(
    private val mActivity: BaseActivity,
    private val mApiListener: ApiListener
) : ApiModule(mActivity) {

    /**
     * Lazy, so the handler is built only by the first call that needs it; onDestroy checks
     * isInitialized so it does not build one just to destroy it.
     */
    private val imageModuleHandler = lazy {
        ImageModuleHandler(mActivity, mApiListener)
    }

    private val appContext = mApiListener.appContext

    override fun onDestroy() {
        if (!imageModuleHandler.isInitialized()) {
            return
        }

        imageModuleHandler.value.destroy()
    }

    private fun chooseImage(event: String, param: JSONObject, callback: Callback) {
        FLog.d("ImageModule", "chooseImage param=$param")
        imageModuleHandler.value.chooseImage(event, param, callback)
    }

    private fun previewImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.value.previewImage(param, callback)
    }

    private fun previewMedia(param: JSONObject, callback: ICallback) {
        imageModuleHandler.value.previewMedia(param, callback)
    }

    private fun compressImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.value.compressImage(param, callback)
    }

    private fun saveImageToPhotosAlbum(event: String, param: JSONObject, callback: ICallback) {
        // A null appId becomes an empty string, so the scope manager is still built.
        val appId = appContext.appId ?: ""
        val scopeManager = AppletScopeManager(context, appId)
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.writePhotosAlbum")
        // On denial the scope result is recorded as refused and the caller gets the auth-deny
        // reply. On grant, the same scopeManager and scopeRequest go to the handler along with the
        // event.
        scopeManager.requestScope(scopeRequest) { success: Boolean ->
            if (!success) {
                scopeManager.authResultCallback("scope.writePhotosAlbum", false)
                authDeny(callback, event)
            } else {
                imageModuleHandler.value.saveImageToAlbum(
                    event,
                    param,
                    scopeManager,
                    scopeRequest,
                    callback
                )
            }
        }
    }

    override fun invoke(event: String?, param: JSONObject?, callback: Callback) {
        FLog.d("ImageModule", "invoke event=${event} param=${param} callback=${callback}")
        // A null param returns without touching the callback, whereas an unknown event reports
        // failure.
        if (param == null) return

        when (event) {
            "chooseImage" -> {
                chooseImage(event, param, callback)
            }
            "previewImage" -> {
                previewImage(param, callback)
            }
            "previewMedia" -> {
                previewMedia(param, callback)
            }
            "saveImageToPhotosAlbum" -> {
                saveImageToPhotosAlbum(event, param, callback)
            }
            "compressImage" -> {
                compressImage(param, callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "chooseImage",
            "previewImage",
            "previewMedia",
            "compressImage",
            "saveImageToPhotosAlbum"
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        imageModuleHandler.value.onActivityResult(requestCode, resultCode, data, callback)
    }
}
