/*
 * A multi-line native textarea: it adds the multi-line flag to the input type its base picks, and
 * ties the confirm bar to its keyboard. bind reads showConfirmBar from the params, and barHeight,
 * setScrollOffset and hide consult it. As a result, barHeight reports the bar's height only while
 * the bar is enabled.
 */
package com.syvonix.lib.applet.page.input

import android.text.InputType
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowInputParams
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.page.PageView

/**
 * A multi-line native textarea; while it has the keyboard, the confirm bar sits on top of it
 * unless the page turns the bar off.
 */
class TextEditorTextArea(
    activity: FinAppHomeActivity,
    pageCore: PageView,
    textEditorsLayout: TextEditorsLayout,
    type: TextEditorEditText.InputType,
    inputId: Long,
    onCreate: Boolean
) : TextEditor(activity, pageCore, textEditorsLayout, type, inputId, onCreate) {

    override val updateApi = "updateTextArea"

    private var showConfirmBar = true

    override fun bind(params: ShowInputParams) {
        super.bind(params)
        // True unless the params are textarea params with showConfirmBar set explicitly to false.
        // A null value, or plain input params, keep the bar.
        showConfirmBar = (params as? ShowTextAreaParams)?.showConfirmBar != false
    }

    override fun inputTypeOf(params: ShowInputParams): Int =
        super.inputTypeOf(params) or InputType.TYPE_TEXT_FLAG_MULTI_LINE

    override fun barHeight(): Int = if (showConfirmBar) pageCore.confirmBarManager.getBarHeightOrDefault() else 0

    override fun setScrollOffset(keyboardHeight: Int) {
        // Only a keyboard with a height shows the bar, at that height. Height 0 leaves the bar as
        // it is; hide is what removes it.
        if (showConfirmBar && keyboardHeight > 0) {
            pageCore.confirmBarManager.show(keyboardHeight)
        }
        super.setScrollOffset(keyboardHeight)
    }

    override fun hide() {
        pageCore.confirmBarManager.hide()
        super.hide()
    }
}
