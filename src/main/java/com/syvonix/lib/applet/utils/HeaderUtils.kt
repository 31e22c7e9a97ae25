/*
 * Looks up header names case-insensitively by scanning every key.
 */
package com.syvonix.lib.applet.utils

object HeaderUtils {

    /** Whether [headers] hold [name], in any case, as header names are. */
    fun containsHeader(headers: Map<String, *>, name: String): Boolean =
        headers.keys.any { it.equals(name, true) }
}
