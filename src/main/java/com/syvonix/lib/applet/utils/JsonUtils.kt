/*
 * Flattens a JSONObject's top level into strings; nested objects become their JSON text.
 */
package com.syvonix.lib.applet.utils

import org.json.JSONObject

object JsonUtils {

    /**
     * Each key of [json] with its value as text; an absent object gives an empty map.
     */
    fun toMap(json: JSONObject?): Map<String, String> {
        json ?: return emptyMap()
        // JSON null values become the text "null".
        return json.keys().asSequence().associateWith { json.opt(it).toString() }
    }
}
