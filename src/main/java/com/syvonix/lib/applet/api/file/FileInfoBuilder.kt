/*
 * Builds a JSON object holding a file's size and a digest. The TaskContext is not read, so the
 * constructor fields alone decide the result.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.utils.FileDigest
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.TaskContext

import java.io.File

import org.json.JSONObject

internal class FileInfoBuilder(
    private val file: File,
    private val algorithm: String?,
    private val content: String
) : (TaskContext) -> JSONObject {

    override operator fun invoke(ctx: TaskContext): JSONObject {
        val size = FileUtil.getSize(file)
        return JSONObject().apply {
            put("size", size)
            // A null algorithm, or any name other than sha1 or sha256, falls back to md5 of the
            // file.
            put(
                "digest", when (algorithm) {
                    "sha1" -> FileDigest.sha1(content)
                    "sha256" -> FileDigest.sha256(file)
                    else -> FileDigest.md5(file)
                }
            )
        }
    }
}
