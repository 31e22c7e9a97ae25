// Stand-in for the SDK's native core (its ftpkg stream decompressor), which no registry serves:
// here the "decompressed" output is the stream's bytes as they come.
package com.syvonix.lib.applet.sdkcore.core

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class SDKCoreManager internal constructor() {

    private val outputs = ConcurrentHashMap<Long, FileOutputStream>()

    private val nextHandle = AtomicLong(1L)

    /**
     * Starts writing the stream to path, replacing the file; returns the handle that the other two
     * calls take.
     */
    fun makeDecompressStart(path: String): Long {
        val file = File(path)
        file.parentFile?.mkdirs()
        val handle = nextHandle.getAndIncrement()
        outputs[handle] = FileOutputStream(file)
        return handle
    }

    fun makeDecompressUpdate(handle: Long, buffer: ByteArray, length: Int) {
        outputs[handle]?.write(buffer, 0, length)
    }

    fun makeDecompressEnd(handle: Long) {
        outputs.remove(handle)?.close()
    }
}
