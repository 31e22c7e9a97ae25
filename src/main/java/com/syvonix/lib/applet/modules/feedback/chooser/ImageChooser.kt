/*
 * Handles chooseImage in two halves. First, invokeApi checks the request, stores the count and
 * starts the album or the camera, either directly or after a source dialog. The hosting activity
 * must then pass its onActivityResult here. That second half copies the picked images into a
 * feedback_images cache folder and answers with their paths and sizes. maxCount is the state the
 * two halves share.
 */
package com.syvonix.lib.applet.modules.feedback.chooser

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.interfaces.ICallback
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chooses images for the feedback screen from the system's album picker or camera, asking which
 * when both sources are offered. The chosen images are copied into the cache and answered as
 * {"tempFiles":[{"path","size"}]}.
 */
class ImageChooser(private val activity: Activity, private val apiListener: ApiListener) {

    companion object {
        const val REQUEST_ALBUM = 0x4601
        const val REQUEST_CAMERA = 0x4602
    }

    private var maxCount = 9

    fun invokeApi(event: String, param: JSONObject, callback: ICallback) {
        val sourceType = param.optJSONArray("sourceType")
        // Any other event, or a missing or empty source list, fails at once without opening
        // anything.
        if (event != "chooseImage" || sourceType == null || sourceType.length() == 0) {
            callback.onFail()
            return
        }
        // A missing count falls back to 9, and the count also decides whether the album allows
        // picking several images.
        maxCount = param.optInt("count", 9)
        val sources = (0 until sourceType.length()).map { sourceType.optString(it) }
        if (sources.size == 1) {
            choose(sources[0])
            return
        }
        val labels = sources.map {
            activity.getString(if (it == "album") R.string.fin_applet_album else R.string.fin_applet_camera)
        }
        // The dialog's index maps back to sources. Cancelling the dialog fails the call, while a
        // chosen source answers later through onActivityResult.
        AlertDialog.Builder(activity)
            .setItems(labels.toTypedArray()) { _, which -> choose(sources[which]) }
            .setOnCancelListener { callback.onFail() }
            .show()
    }

    private fun choose(source: String) {
        if (source == "album") {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
            activity.startActivityForResult(intent, REQUEST_ALBUM)
        } else {
            activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Other request codes return without touching the callback, so the host can forward every
        // result here.
        if (requestCode != REQUEST_ALBUM && requestCode != REQUEST_CAMERA) {
            return
        }
        // A cancelled picker or a missing data intent fails.
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onFail()
            return
        }
        val dir = File(activity.cacheDir, "feedback_images").apply { mkdirs() }
        val files = try {
            if (requestCode == REQUEST_ALBUM) {
                val clip = data.clipData
                // Several picks arrive as clip data and a single pick as data; both become one
                // list of uris.
                val uris = if (clip == null) listOfNotNull(data.data) else (0 until clip.itemCount).map { clip.getItemAt(it).uri }
                // Names from nanoTime keep the copies from overwriting one another. Any read
                // error, including a null stream, ends in onFail.
                uris.take(maxCount).map { copy(it, File(dir, "${System.nanoTime()}.img")) }
            } else {
                @Suppress("DEPRECATION")
                val bitmap = data.extras?.get("data") as? Bitmap
                // A missing bitmap gives an empty tempFiles list rather than a failure.
                listOfNotNull(bitmap?.let { photo ->
                    File(dir, "${System.nanoTime()}.jpg").also { file ->
                        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    }
                })
            }
        } catch (e: Exception) {
            callback.onFail()
            return
        }
        val tempFiles = JSONArray()
        files.forEach { tempFiles.put(JSONObject().put("path", it.absolutePath).put("size", it.length())) }
        callback.onSuccess(JSONObject().put("tempFiles", tempFiles))
    }

    private fun copy(uri: Uri, file: File): File {
        activity.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }
}
