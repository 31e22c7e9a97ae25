/*
 * Closes any number of resources in order, skipping nulls.
 */
package com.syvonix.lib.applet.utils

import java.io.Closeable
import java.io.IOException

object IOUtils {

    /**
     * Closes each non-null closeable, ignoring the IOException one may throw.
     */
    @JvmStatic
    fun closeQuietly(vararg closeables: Closeable?) {
        for (closeable in closeables) {
            try {
                // Other exception types are not caught and stop the remaining closes.
                closeable?.close()
            } catch (e: IOException) {
                // ignored
            }
        }
    }
}
