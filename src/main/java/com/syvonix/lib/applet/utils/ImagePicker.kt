/*
 * Starts the system content picker for images and falls back to a callback when no activity can
 * handle it.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

/**
 * Picks images from the device's gallery.
 */
object ImagePicker {

    /**
     * Opens the system picker for images of type (any image when null), one or several; the
     * choice comes back to activity's onActivityResult under requestCode. onFail runs when no
     * app can pick.
     */
    @JvmStatic
    fun pickImages(activity: Activity, multiple: Boolean, requestCode: Int, type: String?, onFail: () -> Unit) {
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream;
        // EXTRA_ALLOW_MULTIPLE lets the picker return several items.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(type ?: "image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            // onFail runs synchronously on the calling thread.
            onFail()
        }
    }
}
