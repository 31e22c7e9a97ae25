/*
 * Immutable value pairing an integer type code with an optional extra string.
 */
package com.syvonix.lib.applet.tbs

internal data class HitTestResult(val type: Int, val extra: String?) {
}
