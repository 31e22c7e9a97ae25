package com.syvonix.lib.applet.modules.ext

import java.io.File

/** Folder helpers. */
object DirUtils {

    /** Makes [dir] and its missing parents. */
    @JvmStatic
    fun createDirs(dir: File): Boolean = dir.isDirectory || dir.mkdirs()
}
