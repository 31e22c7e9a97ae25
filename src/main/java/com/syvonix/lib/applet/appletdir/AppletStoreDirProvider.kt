/*
 * Gives an applet its "store" area. Writes go to a per-user folder under "store" in the applet
 * folder. Reads also check the same per-user folder under the applet folder for the framework
 * version, so files kept there are still found.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.util.ArrayList

/**
 * 小程序 store 私有目录，路径为 appletPrivateDir + store/用户目录
 */
class AppletStoreDirProvider(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String
) : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {

    companion object {
        private const val DIR_NAME = "store"

        /**
         * Copies the store name, framework version and appId from the config.
         */
        @JvmStatic
        fun createByAppConfig(
            context: Context,
            appConfig: AppConfig
        ): AppletStoreDirProvider {
            return AppletStoreDirProvider(
                context,
                appConfig.finAppletStoreName,
                appConfig.frameworkVersion,
                appConfig.appId
            )
        }
    }

    /**
     * Builds appletDir/store/<user folder> and creates it when it does not exist.
     */
    override fun getDirForWrite(): File {
        val appletDir = StorageUtil.getAppletDir(context, finAppletStoreName, appId)
        val storeDirName = File(appletDir, DIR_NAME)
        val fileDir = File(storeDirName, getUserDir())
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }
        return fileDir
    }

    /**
     * The current folder comes first, so it wins over the versioned copy. It is also the exact
     * write path, which lets containedPath accept newly created files.
     */
    override fun getDirsForRead(): List<File> {
        val result = ArrayList<File>()

        val appletDir = StorageUtil.getAppletDir(context, finAppletStoreName, appId)
        result.add(File(appletDir, "${DIR_NAME}/${getUserDir()}"))

        val appletDirByVersion =
            StorageUtil.getAppletDirByVersion(context, finAppletStoreName, frameworkVersion, appId)
        result.add(File(appletDirByVersion, "${DIR_NAME}/${getUserDir()}"))
        return result
    }
}
