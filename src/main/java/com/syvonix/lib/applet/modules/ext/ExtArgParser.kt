/*
 * Reads API arguments leniently: missing or malformed input gives an empty result or 0 instead of
 * an exception.
 */
package com.syvonix.lib.applet.modules.ext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the arguments of API calls.
 */
object ExtArgParser {

    /** Whether [json] is missing or has no keys. */
    @JvmStatic
    fun isEmpty(json: JSONObject?): Boolean = json == null || json.length() == 0

    /** The web view ids of a publish, written as a JSON array such as "[1,2]"; none when unreadable. */
    @JvmStatic
    fun parseViewIds(viewIds: String?): List<Int> {
        // Any parse failure, including null text, gives an empty list.
        val array = runCatching { JSONArray(viewIds) }.getOrNull() ?: return emptyList()
        // An element that is not a number becomes 0, so [1,"a"] gives [1, 0].
        return (0 until array.length()).map { array.optInt(it) }
    }

    /** The number at [index] of [args] as an Int, 0 when missing. */
    @JvmStatic
    fun getInt(args: JSONArray, index: Int): Int = args.optInt(index)
}
