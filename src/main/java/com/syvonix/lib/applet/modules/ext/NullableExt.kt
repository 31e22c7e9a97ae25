/*
 * Null shortcuts for Int, Boolean, generic values and the JSON objects of both libraries, each
 * giving a plain non-null answer.
 */
package com.syvonix.lib.applet.modules.ext

/**
 * This value, or defaultValue when it is null. The receiver is nullable, so on an Int? this is
 * chosen rather than the bitwise Int.or.
 */
fun Int?.or(defaultValue: Int): Int {
    return this ?: defaultValue
}

fun Int?.isNullOr(value: Int): Boolean {
    // True for null as well, so null.isNullOr(3) and 3.isNullOr(3) are both true.
    return this == null || this == value
}

fun Boolean?.isTrue(): Boolean {
    // Null counts as false.
    return this == true
}

/** Whether this JSON object is missing or has no members. */
fun com.google.gson.JsonObject?.isEmpty(): Boolean = this == null || size() == 0

fun Int?.orZero(): Int = this ?: 0

fun <T> T?.valueOrDefault(defaultValue: T): T = this ?: defaultValue
/** Whether this JSON object is missing or has no members. */
fun org.json.JSONObject?.isInvalid(): Boolean = this == null || length() == 0
