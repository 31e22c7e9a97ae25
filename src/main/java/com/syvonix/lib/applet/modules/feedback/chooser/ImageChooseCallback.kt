/*
 * Turns a reply from the image chooser into ChosenFile objects. Every reply, whether success or
 * failure, goes to onResult first. A successful reply that has tempFiles is then capped and
 * flagged before going to onChosen.
 */
package com.syvonix.lib.applet.modules.feedback.chooser

import android.content.Context
import com.syvonix.lib.applet.interfaces.ICallback
import java.io.File
import org.json.JSONObject

/**
 * Reads the chooser's answer ({"tempFiles":[{"path","size"}]}) as at most [maxCount] files, each
 * marked when over 10 MB. Every answer is also given to onResult.
 */
abstract class ImageChooseCallback(private val context: Context, private val maxCount: Int) : ICallback {

    abstract fun onChosen(files: List<ChosenFile>, limitExceeded: Boolean)

    abstract fun onResult(result: JSONObject)

    override fun onSuccess(result: JSONObject?) {
        val answer = result ?: JSONObject()
        onResult(answer)
        // A reply without tempFiles stops after onResult, and entries that are not objects are
        // dropped.
        val tempFiles = answer.optJSONArray("tempFiles") ?: return
        val files = (0 until tempFiles.length()).mapNotNull { tempFiles.optJSONObject(it) }.map {
            ChosenFile(File(it.optString("path")), it.optLong("size") > MAX_SIZE)
        }
        // With maxCount 3 and five files, the first three go on and limitExceeded is true.
        onChosen(files.take(maxCount), files.size > maxCount)
    }

    override fun onFail() {
        onResult(JSONObject())
    }

    override fun onFail(result: JSONObject?) {
        onResult(result ?: JSONObject())
    }
}

private const val MAX_SIZE = 10L * 1024 * 1024
