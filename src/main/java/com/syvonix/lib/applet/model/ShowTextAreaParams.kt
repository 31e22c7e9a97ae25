/*
 * Same fields as ShowInputParams, plus the confirm bar flag.
 */
package com.syvonix.lib.applet.model

/** A page's native textarea as textarea_showKeyboard asks for it (Gson). */
class ShowTextAreaParams : ShowInputParams() {
    var showConfirmBar: Boolean? = null
}
