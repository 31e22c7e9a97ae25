/*
 * Collects capture settings into the config returned by CaptureConfig.getInstance for the
 * activity. Each setter stores one value and returns the builder, so calls can be chained. start
 * then attaches the activity to that config and launches EasyCameraActivity for a result, either
 * at once or from inside a callback passed to EasyCameraActivity.a, depending on
 * EasyCameraActivity.c().
 */
package com.syvonix.lib.applet.camera.capture

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.media.camera.capture.config.CaptureConfig

class CameraCaptureBuilder(private val activity: Activity) {
    private val helper = CaptureConfig.getInstance(activity)
    fun setStoredDirPath(storedDirPath: String): CameraCaptureBuilder {
        helper.storedDirPath = storedDirPath
        return this
    }

    fun setCaptureType(captureType: String): CameraCaptureBuilder {
        helper.captureType = captureType
        return this
    }

    fun setLimit(limit: Int): CameraCaptureBuilder {
        helper.limit = limit
        return this
    }

    fun setFlag(flag: Boolean): CameraCaptureBuilder {
        helper.flag = flag
        return this
    }

    private fun startCamera(galleryCode: Int) {
        helper.attach(activity)
        val intent = Intent(activity, EasyCameraActivity::class.java)
        // galleryCode becomes the request code that comes back to the activity's onActivityResult.
        activity.startActivityForResult(intent, galleryCode)
    }

    fun start(galleryCode: Int) {
        if (EasyCameraActivity.c()) {
            // Defer the launch until EasyCameraActivity calls back.
            EasyCameraActivity.a(object :EasyCameraActivity.d_2 {
                override fun a() {
                    startCamera(galleryCode)
                }
            })
        } else {
            // Here a callback that does nothing is registered, and the launch happens right away.
            EasyCameraActivity.a(object : EasyCameraActivity.d_2 {
                override fun a() {
                }
            })
            startCamera(galleryCode)
        }
    }

}
