/*
 * Supplies a new two-slot array of nullable Int, both slots null, on every call.
 */
package com.syvonix.lib.applet.page

@Suppress("UNUSED")
internal object IntegerArrayFactory : () -> Array<Int?> {

    override fun invoke(): Array<Int?> {
        return Array<Int?>(2) { null }
    }

}
