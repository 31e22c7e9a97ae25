package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.isMainProcess
import java.io.File

abstract class AbsAppletDirProvider(
    val context: Context,
    val finAppletStoreName: String,
    val frameworkVersion: String,
    val appId: String
) {
    /**
     * The shown subclasses create this folder when it is missing, so calling it can touch the
     * disk.
     */
    abstract fun getDirForWrite(): File

    /**
     * Order matters: getExistsFileCompat returns the first folder that holds the file, so earlier
     * entries win.
     */
    abstract fun getDirsForRead(): List<File>

    /**
     * Reads the config from FinAppClient in the main process and from FinAppEnv in other
     * processes. A non-empty userId is MD5-hashed; otherwise a non-empty productIdentification is
     * used, else "finapplet". For example, a null config in the main process gives "finapplet".
     */
    fun getUserDir(): String {
        val userId: String?
        val productIdentification: String?

        if (context.isMainProcess()) {
            val finAppConfig = FinAppClient.finAppConfig
            userId = finAppConfig?.userId
            productIdentification = finAppConfig?.productIdentification
        } else {
            userId = FinAppEnv.finAppConfig.userId
            productIdentification = FinAppEnv.finAppConfig.productIdentification
        }

        return if (userId.isNullOrEmpty()) {
            productIdentification.takeIf { !it.isNullOrEmpty() } ?: "finapplet"
        } else {
            MD5Utils.getMD5String(userId)
        }
    }

    /**
     * 兼容旧逻辑，先探测文件是否存在于老路径上
     */
    fun getFileCompat(fileName: String): File {
        // The returned file may not exist yet: if no read folder has it, the result is a path in
        // the write folder.
        return getExistsFileCompat(fileName) ?: File(getDirForWrite(), fileName)
    }

    fun getExistsFileCompat(fileName: String): File? {
        getDirsForRead().forEach { dirForWrite ->
            val file = File(dirForWrite, fileName)
            if (file.exists()) {
                return file
            }
        }
        return null
    }

    companion object {

        /**
         * Canonical paths resolve ".." and symlinks before the check. Adding the separator stops
         * "/a/u1x" from matching base "/a/u1". For example, target "/a/store/u/../x" becomes
         * "/a/store/x" and is rejected. The result is the absolute path, not the canonical one.
         */
        private fun containedPath(provider: AbsAppletDirProvider, file: File?): String? {
            if (file == null) return null
            val target = file.canonicalPath
            val inside = provider.getDirsForRead().any { dir ->
                val base = dir.canonicalPath
                target == base || target.startsWith(base + File.separator)
            }
            return if (inside) file.absolutePath else null
        }

        private fun extractFinFileRelativePath(path: String): String? {
            val fileName = path.substringAfter("finfile://", "")
            val finFilePrefix = listOf("usr/", "temp/", "store/")
            finFilePrefix.forEach {
                if (fileName.startsWith(it)) {
                    return fileName.substringAfter(it).takeIf { finAppName ->
                        finAppName.isNotEmpty()
                    }
                }
            }
            return fileName.takeIf { it.isNotEmpty() }
        }

        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            appConfig: AppConfig,
            finFilePath: String
        ): String {
            // With ignoreVersion false, every branch of the full overload returns the input or a
            // path, never null, so the !! cannot fail.
            return convertFinFilePath(
                context,
                appConfig.finAppletStoreName,
                appConfig.frameworkVersion,
                appConfig.appId,
                finFilePath,
                false
            )!!
        }

        /**
         * Returns null only when ignoreVersion is true and the path is not finfile, the file is
         * missing, or it lies outside the provider's folders.
         */
        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            appConfig: AppConfig,
            finFilePath: String,
            ignoreVersion: Boolean = false
        ): String? {
            return convertFinFilePath(
                context,
                appConfig.finAppletStoreName,
                appConfig.frameworkVersion,
                appConfig.appId,
                finFilePath,
                ignoreVersion
            )
        }

        /**
         * 处理"finfile://"协议的路径
         * 1. 不是以 finfile:// 协议开头的路径：ignoreVersion 为 true 时返回 null，否则原样返回
         * 2. 是以 finfile://usr/;  finfile://temp/;  finfile://store/ 开头的需要对应处理
         * 3. 以 finfile:// 开头但无法识别的路径原样返回
         */
        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            finAppletStoreName: String,
            frameworkVersion: String,
            appId: String,
            finFilePath: String,
            ignoreVersion: Boolean = false
        ): String? {
            // These are lazy, so only the provider for the chosen branch is built.
            val usrDirProvider by lazy {
                AppletUsrDirProvider(
                    context,
                    finAppletStoreName,
                    frameworkVersion,
                    appId
                )
            }
            val tempDirProvider by lazy {
                AppletTempDirProvider(
                    context,
                    finAppletStoreName,
                    frameworkVersion,
                    appId
                )
            }
            val storeDirProvider by lazy {
                AppletStoreDirProvider(
                    context,
                    finAppletStoreName,
                    frameworkVersion,
                    appId
                )
            }
            if (!finFilePath.startsWith("finfile://")) {
                return if (ignoreVersion) null else finFilePath
            }
            // Bare area roots map to the write folder itself, which getDirForWrite creates if
            // needed.
            when (finFilePath) {
                "finfile://usr/", "finfile://usr" -> return usrDirProvider.getDirForWrite().absolutePath
                "finfile://temp/", "finfile://temp" -> return tempDirProvider.getDirForWrite().absolutePath
                "finfile://store/", "finfile://store" -> return storeDirProvider.getDirForWrite().absolutePath
                else -> {
                    val fileName = extractFinFileRelativePath(finFilePath)
                        // 无法解析出相对路径时原样返回
                        ?: return finFilePath
                    when {
                        finFilePath.startsWith("finfile://usr/") -> {
                            return if (ignoreVersion) {
                                // Only an existing file in a read folder counts here, so a missing
                                // file gives null rather than the input.
                                containedPath(usrDirProvider, usrDirProvider.getExistsFileCompat(fileName))
                            } else {
                                containedPath(usrDirProvider, usrDirProvider.getFileCompat(fileName))
                                    ?: finFilePath
                            }
                        }

                        finFilePath.startsWith("finfile://temp/") || (fileName.startsWith("tmp_") && !finFilePath.startsWith("finfile://store/")) -> {
                            return if (ignoreVersion) {
                                containedPath(tempDirProvider, tempDirProvider.getExistsFileCompat(fileName))
                            } else {
                                containedPath(tempDirProvider, tempDirProvider.getFileCompat(fileName))
                                    ?: finFilePath
                            }
                        }
                        finFilePath.startsWith("finfile://store/") || fileName.startsWith("store_") -> {
                            return if (ignoreVersion) {
                                containedPath(storeDirProvider, storeDirProvider.getExistsFileCompat(fileName))
                            } else {
                                containedPath(storeDirProvider, storeDirProvider.getFileCompat(fileName))
                                    ?: finFilePath
                            }
                        }
                        else -> return finFilePath
                    }
                }
            }
        }
    }
}
