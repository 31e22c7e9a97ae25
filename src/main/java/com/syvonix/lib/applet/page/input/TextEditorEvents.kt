/*
 * Routes the page's text-editor calls by name to the matching TextEditorManager method.
 * TEXT_EDITOR_EVENTS lists exactly the names that dispatch handles, and any other name falls
 * through the when and does nothing.
 */
package com.syvonix.lib.applet.page.input

import org.json.JSONObject

/** The page's calls that the page's text editor manager answers. */
internal val TEXT_EDITOR_EVENTS = setOf(
    "showKeyboard", "updateInput", "removeInput",
    "textarea_showKeyboard", "updateTextArea", "hideTextArea", "removeTextArea"
)

/** Runs the page's editor call [event]; answers go to [callbackId]. */
internal fun TextEditorManager.dispatch(event: String?, params: String?, callbackId: String?) {
    // This is parsed lazily, so only the two remove calls read it. Null params parse as an empty
    // object and give -1, while malformed JSON throws here.
    val inputId by lazy { JSONObject(params ?: "{}").optLong("inputId", -1) }
    when (event) {
        "showKeyboard" -> showKeyboard(params, callbackId)
        "updateInput" -> updateInput(params, callbackId)
        "removeInput" -> removeInput(inputId)
        "textarea_showKeyboard" -> showTextAreaKeyboard(params, callbackId)
        "updateTextArea" -> updateTextArea(params, callbackId)
        "hideTextArea" -> hideTextArea()
        "removeTextArea" -> removeTextArea(inputId)
    }
}
