/*
 * Receives the outcome of one load: either the loaded value or a plain failure.
 */
package com.syvonix.lib.applet.modules.imageloader

/**
 * Told once of the outcome of an [ImageLoader] load, on the loader's thread.
 */
interface ImageLoadCallback<T> {

    fun onLoadSuccess(r: T)

    fun onLoadFailure()
}
