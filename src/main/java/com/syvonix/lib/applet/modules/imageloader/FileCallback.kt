package com.syvonix.lib.applet.modules.imageloader

import java.io.File

/**
 * Told the outcome of an [ImageLoader] load as a local file.
 */
interface FileCallback {
    fun onLoadSuccess(r: File)

    fun onLoadFailure()
}
