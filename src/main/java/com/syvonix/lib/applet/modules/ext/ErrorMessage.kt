/*
 * Prepares messages for users: it swaps the default applet word for the host's appletText and
 * gives fallbacks for null or empty strings. toErrorMessage reads FinAppEnv.finAppConfig on every
 * call, so a changed appletText shows in later messages.
 */
package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.main.FinAppEnv

/**
 * The word the library's messages use for an applet ("mini program"), as in the scope dialog's
 * fallback title. A host that names applets otherwise sets FinAppConfig.appletText, and the
 * messages shown to users use that instead.
 */
private const val DEFAULT_APPLET_TEXT = "小程序"

/**
 * This message with the applet word replaced by appletText; unchanged when appletText is null or
 * blank. For example "无法打开小程序" with "应用" gives "无法打开应用".
 */
fun String.formatWithAppletText(appletText: String?): String {
    // Every occurrence is replaced, not only the first; a blank appletText such as " " counts as
    // none.
    return if (appletText.isNullOrBlank()) this else replace(DEFAULT_APPLET_TEXT, appletText)
}

/**
 * The same, called with the message as first argument.
 */
@JvmName("formatMessageWithAppletText")
fun formatWithAppletText(message: String, appletText: String?): String {
    return message.formatWithAppletText(appletText)
}

/**
 * This message as shown to users: with the applet word of the running configuration. Null gives
 * "".
 */
fun String?.toErrorMessage(): String {
    // Null becomes "" first, so the result is never null.
    return orEmpty().formatWithAppletText(FinAppEnv.finAppConfig.appletText)
}

/**
 * The message as shown to users, see toErrorMessage; a null or empty message is replaced by what
 * fallback gives, which is shown as it is.
 */
fun localizeMessage(message: String?, fallback: () -> String = { "" }): String {
    return if (message.isNullOrEmpty()) fallback() else message.toErrorMessage()
}

fun String?.orEmptyString(): String {
    return this ?: ""
}

/**
 * This string, or defaultValue when it is null or empty.
 */
fun String?.orDefault(defaultValue: String = ""): String {
    // Unlike orEmptyString, an empty string is replaced as well: "" with "x" gives "x".
    return if (isNullOrEmpty()) defaultValue else this
}

/**
 * This string, or what defaultValue gives when it is null or empty.
 */
fun String?.orDefault(defaultValue: () -> String): String {
    // defaultValue is only called when the string is null or empty.
    return if (isNullOrEmpty()) defaultValue() else this
}

/** [value], or "" when it is null. */
fun orEmpty(value: String?): String = value ?: ""
