package com.syvonix.lib.applet.modules.ext

import org.json.JSONArray
import org.json.JSONObject

/** Whether this string equals one of [values]. */
fun String?.equalsAny(vararg values: String): Boolean = this != null && this in values

/** This number, or [defaultValue] when it is NaN. */
fun Double.ifNaN(defaultValue: Number): Double = if (isNaN()) defaultValue.toDouble() else this

/** Whether this object has every one of [keys]. */
fun JSONObject.hasKeys(vararg keys: String): Boolean = keys.all { has(it) }

/** Whether this object has no keys. */
fun JSONObject.isEmptyObject(): Boolean = length() == 0

/** The argument at [index] as an Int, 0 when missing. */
fun JSONArray.argToInt(index: Int): Int = optInt(index)
