/*
 * Drives one TextEditorEditText that sits over a page's input. bind places and styles it from
 * ShowInputParams, and showWith binds it, makes it the page's current editor and opens the
 * keyboard. A confirm action goes out through sendValue, while hide closes the keyboard, resets
 * the page offset and sends onKeyboardComplete. The watcher is stopped around the setText calls in
 * bind and update, so it doesn't see them, and it is restarted only while the editor is showing.
 */
package com.syvonix.lib.applet.page.input

import android.text.InputType
import android.util.TypedValue
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowInputParams
import com.syvonix.lib.applet.modules.ext.DimensionUtil
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.KeyboardUtils
import org.json.JSONObject

/**
 * One native editor of a page, placed over the page's own input: it takes the keyboard, sends the
 * page its value as it changes, and moves the page up when the keyboard would cover it.
 */
abstract class TextEditor(
    protected val activity: FinAppHomeActivity,
    protected val pageCore: PageView,
    private val textEditorsLayout: TextEditorsLayout,
    type: TextEditorEditText.InputType,
    inputId: Long,
    onCreate: Boolean
) {

    val editText = TextEditorEditText(pageCore, inputId, type, false)

    private val watcher = TextEditorWatcher(this)

    /**
     * Cleared when the page passes adjustPosition false, in which case setScrollOffset leaves the
     * page where it is.
     */
    private var adjustPosition = true

    /** The name the page's update call is answered under. */
    protected abstract val updateApi: String

    init {
        editText.addTextChangedListener(watcher)
        // Any action other than unspecified counts as a confirm: the value is sent, the editor
        // hides, and returning true marks the action as handled.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) return@setOnEditorActionListener false
            sendValue(editText.text.toString(), true)
            hide()
            true
        }
        if (onCreate) {
            editText.markPreShow()
        }
    }

    /** Places the editor over the page's input and gives it the page's value and look. */
    open fun bind(params: ShowInputParams) {
        // The watcher stays off after a plain bind; only showWith, or update while the editor is
        // shown, starts it again.
        watcher.stopWatching()
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // Without a position the params stay wrap-content with zero margins. A missing value
        // inside a position reads as 0 dp.
        params.position?.let {
            lp.leftMargin = DimensionUtil.dpToPx(activity, it.left ?: 0f)
            lp.topMargin = DimensionUtil.dpToPx(activity, it.top ?: 0f)
            lp.width = DimensionUtil.dpToPx(activity, it.width ?: 0f)
            lp.height = DimensionUtil.dpToPx(activity, it.height ?: 0f)
        }
        // The text is set only when it differs, so an unchanged value keeps the cursor where it
        // is.
        params.value?.takeIf { it != editText.text.toString() }?.let { editText.setText(it) }
        editText.hint = params.placeholder
        params.maxLength?.let { editText.maxLength = it }
        params.style?.fontSize?.let { editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, it) }
        params.style?.color?.let { editText.setTextColor(ColorUtil.parseColor(it)) }
        editText.inputType = inputTypeOf(params)
        // Only an explicit false turns adjustment off; null keeps it on.
        adjustPosition = params.adjustPosition != false
        // The first bind adds the view to the layout, and later binds only move it by replacing
        // its layout params.
        if (editText.parent == null) {
            textEditorsLayout.addView(editText, lp)
        } else {
            editText.layoutParams = lp
        }
    }

    /**
     * For example, "digit" allows decimals, and any other type gives text, with the password
     * variation when password is true.
     */
    protected open fun inputTypeOf(params: ShowInputParams): Int = when (params.type) {
        "number" -> InputType.TYPE_CLASS_NUMBER
        "digit" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        else -> InputType.TYPE_CLASS_TEXT or
            if (params.password == true) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0
    }

    /** Binds the editor, makes it the page's current one and brings up the keyboard for it. */
    open fun showWith(params: ShowInputParams) {
        bind(params)
        pageCore.textEditorManager.setCurrentEditor(this)
        editText.markShow()
        // Watching starts only after bind and markShow, so the value bind sets isn't reported as
        // typed.
        watcher.startWatching()
        KeyboardUtils.showKeyboard(editText)
    }

    /** Takes the value or placeholder [json] gives and answers [callbackId]. */
    fun update(json: String?, callbackId: String?) {
        // A null json counts as an empty object, so only the callback is answered, while malformed
        // JSON makes the JSONObject constructor throw.
        val params = JSONObject(json ?: "{}")
        watcher.stopWatching()
        if (params.has("value")) editText.setText(params.optString("value"))
        if (params.has("placeholder")) editText.hint = params.optString("placeholder")
        if (editText.isShow()) watcher.startWatching()
        // A null or blank callback id gets no answer.
        if (!callbackId.isNullOrBlank()) {
            pageCore.invokeCallbackHandler(callbackId, apiOkString(updateApi))
        }
    }

    /** The editor is done: the keyboard goes, the page returns, and the page hears the value. */
    open fun hide() {
        // Returns at once when the editor isn't showing, so a second hide doesn't send
        // onKeyboardComplete again.
        if (!editText.isShow()) return
        watcher.stopWatching()
        editText.markComplete()
        editText.clearFocus()
        KeyboardUtils.hideKeyboard(activity)
        pageCore.textEditorManager.adjustPageOffset(0f, null)
        // The complete event carries inputId and the final value, without the cursor that
        // sendValue adds.
        pageCore.subscribeWebViewEvent("onKeyboardComplete", valueJson(editText.text.toString()).toString())
    }

    /** Height of what sits on the keyboard above this editor, in px. */
    protected open fun barHeight(): Int = 0

    /** The keyboard is [keyboardHeight] px high: the page moves up just enough to show the editor. */
    open fun setScrollOffset(keyboardHeight: Int) {
        // A height of 0 or less is taken as the keyboard closing, so the editor hides.
        if (keyboardHeight <= 0) {
            hide()
            return
        }
        if (!adjustPosition) return
        // bind must have run first, so that the view has the FrameLayout params this cast needs.
        val lp = editText.layoutParams as FrameLayout.LayoutParams
        // Top 1500 and height 100 on a 2000 px page with an 800 px keyboard and no bar gives 1600
        // - 1200 = 400, so the page moves up 400 px.
        val overlap = lp.topMargin + lp.height - (pageCore.height - keyboardHeight - barHeight())
        // A non-positive overlap sets the offset to 0, so when the editor is already in view the
        // page goes back to its place.
        pageCore.textEditorManager.adjustPageOffset(if (overlap > 0) -overlap.toFloat() else 0f, null)
    }

    fun setOrientation(orientation: Int) {
        // Any orientation change hides the editor.
        hide()
    }

    /** Sends the page the editor's [value], as typed or, with [confirm], as confirmed. */
    fun sendValue(value: String, confirm: Boolean) {
        // Both events carry inputId, the value and the cursor at the selection end.
        val event = if (confirm) "onKeyboardConfirm" else "onKeyboardValueChange"
        pageCore.subscribeWebViewEvent(event, valueJson(value).put("cursor", editText.selectionEnd).toString())
    }

    open fun notifyChanged() {
    }

    /**
     * Builds the payload shared by every event this editor sends.
     */
    private fun valueJson(value: String) = JSONObject().put("inputId", editText.inputId).put("value", value)
}
