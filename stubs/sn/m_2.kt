// Stand-in for the obfuscated file helper sn.m_2: q(dir) makes sure a directory exists before a
// package is unzipped into it.
package sn

import java.io.File

object m_2 {

    @JvmStatic
    fun q(dir: File) {
        if (!dir.isDirectory) {
            dir.mkdirs()
        }
    }
}
