/*
 * Forwards the produced file to onSuccess with no other handling.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import java.io.File

internal class SuccessCallback(private val onSuccess: (File) -> Unit) : Function1<File, Unit> {

    override fun invoke(it: File) {
        onSuccess(it)
    }
}
