/*
 * Supplies a fixed set of seven lowercase office-document and PDF file extensions.
 */
package com.syvonix.lib.applet.api.file

internal object DocumentExtensions : () -> Set<String> {

    override fun invoke(): Set<String> =
        setOf("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf")
}
