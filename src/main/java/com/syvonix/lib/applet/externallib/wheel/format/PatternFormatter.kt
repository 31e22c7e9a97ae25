package com.syvonix.lib.applet.externallib.wheel.format

import java.util.Locale

open class PatternFormatter<T>(private val format: String = "%s") : TextFormatter {

    override fun format(`object`: Any?): String {
        // Null gives an empty string without calling convert.
        if (`object` == null) return ""
        @Suppress("UNCHECKED_CAST")
        return String.format(Locale.getDefault(), format, convert(`object` as T))
    }

    // Subclasses supply the value that is put into the pattern.
    open fun convert(`object`: T): Any? {
        // Without an override, every non-null value makes format throw.
        throw NullPointerException()
    }
}
