/*
 * Answers "binary" as the encoding for any path and logs a debug line on each use.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.modules.log.FLog

internal object BinaryEncodingDefault : (String) -> String {
    override fun invoke(path: String): String {
        FLog.d("FileModuleHandler", "doReadFile empty encoding")
        return "binary"
    }
}
