/*
 * createDir answers false for a null path, true for an existing directory, and otherwise whatever
 * mkdirs gives; now formats the current instant with the caller's format.
 */
package com.syvonix.mop.plugins.media.recorder.utils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * File helpers of the recorder: record directories and time-stamped names.
 */
object FileUtils {

    /** Whether [dir] exists as a directory, creating it when missing. */
    fun createDir(dir: String?): Boolean = dir != null && File(dir).let { it.isDirectory || it.mkdirs() }

    fun now(format: SimpleDateFormat): String = format.format(Date())
}
