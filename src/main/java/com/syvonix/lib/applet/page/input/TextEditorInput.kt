/*
 * A single-line native input, kept by the manager per inputId. It differs from its TextEditor base
 * only in forcing a single line and in naming updateInput as its update call.
 */
package com.syvonix.lib.applet.page.input

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.PageView

/**
 * A one-line native input.
 */
class TextEditorInput(
    activity: FinAppHomeActivity,
    pageCore: PageView,
    textEditorsLayout: TextEditorsLayout,
    type: TextEditorEditText.InputType,
    inputId: Long,
    onCreate: Boolean
) : TextEditor(activity, pageCore, textEditorsLayout, type, inputId, onCreate) {

    override val updateApi = "updateInput"

    init {
        editText.setSingleLine()
    }
}
