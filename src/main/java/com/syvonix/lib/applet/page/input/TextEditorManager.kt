/*
 * The contract the page's editor calls run against. It covers show, keyboard, update and remove
 * calls for inputs and for textareas, plus the back key, lifecycle hooks and the keyboard height
 * events it inherits from KeyboardHeightListener. The show and update calls take raw JSON and an
 * optional callback id. setCurrentEditor names the editor that currentInputId and selectionRange
 * report on.
 */
package com.syvonix.lib.applet.page.input

import com.syvonix.lib.applet.page.KeyboardHeightListener

/**
 * A page's native inputs and textareas: the calls the page makes on them, the keyboard they share
 * and the page offset that keeps the focused one above the keyboard.
 */
interface TextEditorManager : KeyboardHeightListener {
    val textEditorsLayout: TextEditorsLayout
    var scrollOffset: Int
    val currentInputId: Long
    val selectionRange: Pair<Int, Int>?

    fun adjustPageOffset(adjustByTranslationY: Float?, adjustByScrollYBy: Int?)

    fun showInput(paramsJson: String?): TextEditorEditText?
    fun showKeyboard(paramsJson: String?, callbackId: String?)
    fun updateInput(paramsJson: String?, callbackId: String?)
    fun removeInput(inputId: Long)
    fun applyInputUpdate(paramsJson: String?, callbackId: String?)

    fun showTextArea(paramsJson: String?): TextEditorEditText?
    fun showTextAreaKeyboard(paramsJson: String?, callbackId: String?)
    fun updateTextArea(paramsJson: String?, callbackId: String?)
    fun hideTextArea()
    fun removeTextArea(inputId: Long)
    fun applyTextAreaUpdate(paramsJson: String?, callbackId: String?)

    fun handleBack()
    fun onPause()
    fun onResume()
    fun onDestroy()
    fun setCurrentEditor(textEditor: TextEditor)
}
