/*
 * Keeps one pending callback of each kind: onShowFileChooser or openFileChooser stores it and
 * starts the picker. The owning activity must pass its onActivityResult here so that the callback
 * gets its answer.
 */
package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Answers a web page's file input: opens the system chooser from [activity] and hands the chosen
 * files back to the page when the activity's result comes.
 */
class FinHTMLWebViewFilePicker(private val activity: Activity) {

    companion object {
        const val REQUEST_CODE = 0x4F00
    }

    private var filesCallback: ValueCallback<Array<Uri>>? = null
    private var fileCallback: ValueCallback<Uri?>? = null

    fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        // An older unanswered callback gets null first; the web view needs each callback answered
        // before a file input can open again.
        filesCallback?.onReceiveValue(null)
        filesCallback = filePathCallback
        activity.startActivityForResult(params.createIntent(), REQUEST_CODE)
        return true
    }

    fun openFileChooser(valueCallback: ValueCallback<Uri?>, acceptType: String) {
        fileCallback?.onReceiveValue(null)
        fileCallback = valueCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(acceptType.ifEmpty { "*/*" })
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        // Both kinds share one request code, so both pending callbacks are answered; a cancelled
        // pick gives null.
        filesCallback?.onReceiveValue(if (resultCode == Activity.RESULT_OK) chosen(data) else null)
        fileCallback?.onReceiveValue(if (resultCode == Activity.RESULT_OK) data?.data else null)
        // Cleared so a later result can't answer the same callback twice.
        filesCallback = null
        fileCallback = null
    }

    private fun chosen(data: Intent?): Array<Uri>? {
        val clip = data?.clipData
        // A multi-pick puts its files in clipData, so three picked files give an array of three
        // URIs; otherwise the single data URI becomes a one-element array.
        if (clip != null) return Array(clip.itemCount) { clip.getItemAt(it).uri }
        return data?.data?.let { arrayOf(it) }
    }
}
