/*
 * Forwards edits to the TextEditor only while watching is on: afterTextChanged sends the whole
 * current text with false, then calls notifyChanged, while the other two callbacks just log.
 */
package com.syvonix.lib.applet.page.input

import android.text.Editable
import android.text.TextWatcher
import com.syvonix.lib.applet.modules.log.FLog

class TextEditorWatcher(private val textEditor: TextEditor) : TextWatcher {

    companion object {
        private const val TAG = "TextEditorWatcher"
    }

    /**
     * Starts false, so edits are not forwarded until startWatching is called; stopWatching makes
     * later edits only logged.
     */
    private var watching = false

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        FLog.d(TAG, "beforeTextChanged $s, $start, $count, $after")
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        FLog.d(TAG, "onTextChanged $s, $start, $before, $count")
    }

    override fun afterTextChanged(s: Editable) {
        FLog.d(TAG, "afterTextChanged $s")
        if (watching) {
            textEditor.sendValue(s.toString(), false)
            textEditor.notifyChanged()
        }
    }

    fun startWatching() {
        watching = true
    }

    fun stopWatching() {
        watching = false
    }

}
