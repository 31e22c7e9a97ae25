/*
 * Keeps the native editors of one page, answers the page's show, update and remove calls, and
 * moves the page when the keyboard changes height. Show calls parse the JSON into params, then
 * fetch or create the editor by inputId and bind or show it. Update calls parse only to find the
 * id and pass the raw JSON on. Keyboard height events go to the current editor, which editors set
 * through setCurrentEditor; with no such editor, the page offset is undone when the keyboard
 * closes. The keyboard listener is registered in onResume and removed in onPause and onDestroy.
 */
package com.syvonix.lib.applet.page.input

import android.util.LongSparseArray
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowInputParams
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.utils.KeyboardUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps one input editor and one textarea editor per inputId in separate maps, so the same id can
 * exist in both. It also tracks which editor owns the keyboard and shifts the page when that
 * keyboard needs it.
 */
class TextEditorManagerImpl(
    private val activity: FinAppHomeActivity,
    private val pageCore: PageView,
    override val textEditorsLayout: TextEditorsLayout
) : TextEditorManager {

    companion object {
        private const val TAG = "TextEditorManager"
    }

    /**
     * Last translation applied by adjustPageOffset, so it can be reset to 0 when the keyboard
     * hides.
     */
    var translationY = 0F

    /**
     * Running total of every scrollBy applied. Undoing it means scrolling by its negative, e.g.
     * 120 then scrollBy(-120) returns it to 0.
     */
    override var scrollOffset = 0

    /**
     * Both maps are created lazily, so a page that never shows an editor allocates neither of
     * them.
     */
    private val inputs by lazy { LongSparseArray<TextEditorInput>() }
    private val textAreas by lazy { LongSparseArray<TextEditorTextArea>() }

    /**
     * This is null until an editor calls setCurrentEditor, and again after the current editor is
     * removed. The keyboard, orientation, back and hideTextArea handlers all read it.
     */
    private var currentEditor: TextEditor? = null

    /**
     * 获取当前键盘对应的输入框的inputId
     */
    override val currentInputId: Long
        get() = currentEditor?.editText?.inputId ?: -1

    /**
     * 获取当前键盘对应的输入框光标的起始位置和结束位置
     */
    override val selectionRange: Pair<Int, Int>?
        get() = currentEditor?.editText?.takeIf { it.hasFocus() }?.let { Pair(it.selectionStart, it.selectionEnd) }

    // region Implement OnKeyboardHeightChangeListener

    override fun onKeyboardHeightChanged(height: Int, orientation: Int, isKeyboardShowing: Boolean) {
        FLog.d(TAG, "onKeyboardHeightChanged $height, $orientation, $isKeyboardShowing")
        // An editor with an inputId handles the offset itself. Otherwise, only when the keyboard
        // closes (height 0), any leftover translation or scroll is reverted; a null argument
        // leaves that part untouched.
        runOnCurrentEditor({
            it?.setScrollOffset(height)
        }, onFail = {
            if (height == 0) {
                FLog.d(TAG, "onKeyboardHeightChanged adjustByTranslationY: $translationY, adjustByScrollYBy: $scrollOffset")
                // For example, translationY 0 and scrollOffset 120 give adjustPageOffset(null,
                // -120), which scrolls both views back and returns scrollOffset to 0.
                adjustPageOffset(
                    adjustByTranslationY = if (translationY != 0F) 0F else null,
                    adjustByScrollYBy = if (scrollOffset != 0) -scrollOffset else null
                )
            }
        })
    }

    /**
     * @param adjustByTranslationY The translationY value to be applied to the page.
     * @param adjustByScrollYBy The scrollBy value to be applied to the page.
     */
    override fun adjustPageOffset(adjustByTranslationY: Float?, adjustByScrollYBy: Int?) {
        // The editors layout and the web view move by the same amounts so the native editors stay
        // over their web content.
        val webView = pageCore.pageWebView.innerView
        // Translation is set absolutely rather than added, so the stored value always equals what
        // the views show.
        if (adjustByTranslationY != null) {
            textEditorsLayout.translationY = adjustByTranslationY
            webView.translationY = adjustByTranslationY
            translationY = adjustByTranslationY
        }

        // Scrolling is relative, so the running total is what lets onKeyboardHeightChanged undo
        // all of it in one call.
        if (adjustByScrollYBy != null) {
            textEditorsLayout.scrollBy(0, adjustByScrollYBy)
            webView.scrollBy(0, adjustByScrollYBy)
            scrollOffset += adjustByScrollYBy
        }
    }

    // endregion

    // region Handle input api
    override fun showInput(paramsJson: String?): TextEditorEditText? =
        parseShowInputParams(paramsJson)?.let { params ->
            params.inputId?.let { inputId ->
                getOrCreateInput(inputId, true).apply { bind(params) }.editText
            }
        }

    /**
     * Unlike showInput, which binds an editor to the params and returns its field, this calls
     * showWith. On success it answers the page with the inputId.
     */
    override fun showKeyboard(paramsJson: String?, callbackId: String?) {
        val params = parseShowInputParams(paramsJson)
        val inputId = params?.inputId
        // Missing, empty or unparsable params or a missing inputId fail the call. The fail
        // callback is sent only when callbackId is not blank.
        if (inputId == null) {
            // allow callbackId = null
            if (!callbackId.isNullOrBlank()) {
                pageCore.invokeCallbackHandler(callbackId, apiFailString("showKeyboard"))
            }
            return
        }
        // Passes onCreate = false where showInput passes true; an existing editor is reused either
        // way.
        getOrCreateInput(inputId, false).showWith(params)
        if (!callbackId.isNullOrBlank()) {
            val json = JSONObject().apply {
                try {
                    put("inputId", inputId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // The success answer carries only the id, for example {"inputId":3}.
            pageCore.invokeCallbackHandler(callbackId, json.toString())
        }
    }

    override fun updateInput(paramsJson: String?, callbackId: String?) {
        applyInputUpdate(paramsJson, callbackId)
    }


    override fun removeInput(inputId: Long) {
        // An unknown id is a no-op.
        val input = inputs[inputId] ?: return
        // The view is removed later on the UI thread, but the map entry goes at once, so lookups
        // for this id already miss it.
        activity.runOnUiThread {
            textEditorsLayout.removeView(input.editText)
        }
        inputs.remove(inputId)
        // Clearing the current editor stops keyboard and orientation events from reaching a
        // removed editor.
        if (currentEditor == input) {
            currentEditor = null
        }
    }

    private fun getOrCreateInput(inputId: Long, onCreate: Boolean): TextEditorInput {
        // The lookup comes before the create, so a second show for the same id reuses the first
        // editor and its onCreate argument is ignored.
        var input = inputs[inputId]
        if (input == null) {
            input = TextEditorInput(activity, pageCore, textEditorsLayout, TextEditorEditText.InputType.INPUT, inputId, onCreate)
            inputs.put(inputId, input)
        }
        return input
    }

    override fun applyInputUpdate(paramsJson: String?, callbackId: String?) {
        // Parse failures are dropped silently, and an id with no input is ignored. The editor
        // receives the raw JSON, not the parsed params.
        val params: UpdateParams? = try {
            getGSon().fromJson(paramsJson, UpdateInputParams::class.java)
        } catch (e: Exception) {
            null
        }
        // No callback is sent when the id is missing or unknown, so callbackId goes unanswered in
        // those cases; Gson also returns null for null JSON.
        params?.inputId?.let { inputId ->
            inputs[inputId]?.update(paramsJson, callbackId)
        }
    }

    private fun parseShowInputParams(paramsJson: String?): ShowInputParams? {
        // Null or empty JSON returns null without calling Gson.
        if (paramsJson.isNullOrEmpty()) return null
        return try {
            getGSon().fromJson(paramsJson, ShowInputParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    // endregion

    // region Handle textarea api
    override fun showTextArea(paramsJson: String?) = parseShowTextAreaParams(paramsJson)?.let { params ->
        params.inputId?.let { inputId ->
            getOrCreateTextArea(inputId, true).apply { bind(params) }.editText
        }
    }

    /**
     * The textarea twin of showKeyboard, with the same checks and the same inputId answer. Its
     * fail string names textarea_showKeyboard, and the editor comes from the textarea map.
     */
    override fun showTextAreaKeyboard(paramsJson: String?, callbackId: String?) {
        val params = parseShowTextAreaParams(paramsJson)
        val inputId = params?.inputId
        if (inputId == null) {
            // allow callbackId = null
            if (!callbackId.isNullOrBlank()) {
                pageCore.invokeCallbackHandler(callbackId, apiFailString("textarea_showKeyboard"))
            }
            return
        }
        getOrCreateTextArea(inputId, false).showWith(params)
        if (!callbackId.isNullOrBlank()) {
            val json = JSONObject().apply {
                try {
                    put("inputId", inputId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            pageCore.invokeCallbackHandler(callbackId, json.toString())
        }
    }

    override fun updateTextArea(paramsJson: String?, callbackId: String?) {
        applyTextAreaUpdate(paramsJson, callbackId)
    }

    override fun hideTextArea() {
        // The type check also rejects null. An input that is current is left untouched.
        currentEditor.let {
            if (it is TextEditorTextArea) {
                it.hide()
            }
        }
    }

    override fun removeTextArea(inputId: Long) {
        // Works as removeInput does: unknown ids are ignored, the map entry goes at once and the
        // view goes later on the UI thread.
        val textarea = textAreas[inputId] ?: return
        activity.runOnUiThread {
            textEditorsLayout.removeView(textarea.editText)
        }
        textAreas.remove(inputId)
        if (currentEditor == textarea) {
            currentEditor = null
        }
    }

    /**
     * Applies the same reuse rule as getOrCreateInput, but over the textarea map. An input with
     * the same id is unaffected.
     */
    private fun getOrCreateTextArea(inputId: Long, onCreate: Boolean): TextEditorTextArea {
        var textArea = textAreas[inputId]
        if (textArea == null) {
            textArea = TextEditorTextArea(activity, pageCore, textEditorsLayout, TextEditorEditText.InputType.TEXTAREA, inputId, onCreate)
            textAreas.put(inputId, textArea)
        }
        return textArea
    }

    override fun applyTextAreaUpdate(paramsJson: String?, callbackId: String?) {
        // Null or empty JSON returns before Gson is called. A parse failure prints its trace and,
        // like an unknown id, leaves the call unanswered.
        if (paramsJson.isNullOrEmpty()) return
        val params: UpdateParams? = try {
            getGSon().fromJson(paramsJson, UpdateTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        params?.inputId?.let { inputId ->
            textAreas[inputId]?.update(paramsJson, callbackId)
        }
    }

    private fun parseShowTextAreaParams(paramsJson: String?): ShowTextAreaParams? {
        if (paramsJson.isNullOrEmpty()) return null
        return try {
            getGSon().fromJson(paramsJson, ShowTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    // endregion

    // region Handle click event

    override fun handleBack() {
        // Does nothing when no editor is current.
        currentEditor?.editText?.run {
            // While the editor is pre-showing, back does nothing. A custom keyboard is hidden
            // through the container's helper, the system one through KeyboardUtils.
            if (isPreShow()) return
            if (customKeyboard) {
                activity.finAppletContainer.keyboardHelper.hideKeyboard()
            } else {
                KeyboardUtils.hideKeyboard(activity)
            }
        }
    }

    // endregion

    // region Lifecycle
    override fun onPause() {
        // Pausing unregisters the keyboard height listener and onResume adds it again, so height
        // changes during pause are never seen.
        onDestroy()
    }

    override fun onResume() {
        pageCore.keyboardHeightProvider.addObserver(this)
    }

    override fun onDestroy() {
        pageCore.keyboardHeightProvider.removeObserver(this)
    }

    override fun onOrientationChanged(oldOrientation: Int, newOrientation: Int) {
        FLog.d(TAG, "onOrientationChanged $oldOrientation, $newOrientation")
        // Only an editor with an inputId hears the new orientation. Otherwise nothing happens,
        // since no onFail is given.
        runOnCurrentEditor({ it?.setOrientation(newOrientation) })
    }

    // endregion

    // region Manage current editor

    override fun setCurrentEditor(textEditor: TextEditor) {
        // Replaces any earlier editor. removeInput and removeTextArea clear it only when it is the
        // one being removed.
        currentEditor = textEditor
    }
    // endregion

    private fun runOnCurrentEditor(block: (TextEditor?) -> Unit, onFail: (() -> Unit)? = null) {
        // The block runs only when the current editor's text field has an inputId, so its argument
        // is never null there.
        if (currentEditor?.editText?.hasInputId() == true) {
            block(currentEditor)
        } else {
            onFail?.invoke()
        }
    }
}
