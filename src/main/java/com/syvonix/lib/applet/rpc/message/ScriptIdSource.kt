/*
 * Gives read access to the ids of parsed scripts, each a string.
 */
package com.syvonix.lib.applet.rpc.message

/**
 * Knows the ids of the scripts a runtime has parsed.
 */
interface ScriptIdSource {
    val scriptIds: Collection<String>
}
