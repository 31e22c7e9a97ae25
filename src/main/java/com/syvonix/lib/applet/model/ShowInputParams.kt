/*
 * Gson fills these nullable fields from the page's request, so any field the page omits stays
 * null. ShowTextAreaParams extends this class with one textarea field.
 */
package com.syvonix.lib.applet.model

/**
 * A page's native input as showKeyboard asks for it (Gson). Sizes and offsets are in dp.
 */
open class ShowInputParams {
    var inputId: Long? = null
    var value: String? = null
    var placeholder: String? = null
    var type: String? = null
    var password: Boolean? = null
    var maxLength: Int? = null
    var confirmType: String? = null
    var adjustPosition: Boolean? = null
    var position: Position? = null
    var style: Style? = null

    class Position(val left: Float? = null, val top: Float? = null, val width: Float? = null, val height: Float? = null)

    class Style(val fontSize: Float? = null, val color: String? = null)
}
