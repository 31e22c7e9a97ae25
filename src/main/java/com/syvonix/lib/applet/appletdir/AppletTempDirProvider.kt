/*
 * Gives an applet its "temp" area. Writes go to a per-user folder under "temp" in the applet
 * folder. Reads check that folder, then the same per-user folder under the versioned applet
 * folder, then the versioned "temp" root itself.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.util.ArrayList

/**
 * 小程序 temp 私有目录，路径为 appletPrivateDir + temp/用户目录
 */
class AppletTempDirProvider(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String
) : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {

    companion object {
        private const val DIR_NAME = "temp"

        /**
         * Copies the store name, framework version and appId from the config.
         */
        @JvmStatic
        fun createByAppConfig(
            context: Context,
            appConfig: AppConfig
        ): AppletTempDirProvider {
            return AppletTempDirProvider(
                context,
                appConfig.finAppletStoreName,
                appConfig.frameworkVersion,
                appConfig.appId
            )
        }
    }

    /**
     * Builds appletDir/temp/<user folder> and creates it when it does not exist.
     */
    override fun getDirForWrite(): File {
        val appletDir = StorageUtil.getAppletDir(context, finAppletStoreName, appId)
        val tempDirName = File(appletDir, DIR_NAME)
        val fileDir = File(tempDirName, getUserDir())
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }
        return fileDir
    }

    /**
     * Lookups go in order: current per-user folder, versioned per-user folder, then the versioned
     * temp root.
     */
    override fun getDirsForRead(): List<File> {
        val result = ArrayList<File>()

        val appletDir = StorageUtil.getAppletDir(context, finAppletStoreName, appId)
        result.add(File(File(appletDir, DIR_NAME), getUserDir()))

        val appletDirByVersion =
            StorageUtil.getAppletDirByVersion(context, finAppletStoreName, frameworkVersion, appId)
        result.add(File(File(appletDirByVersion, DIR_NAME), getUserDir()))
        // With this root in the list, files placed straight under the versioned temp folder are
        // found. containedPath then accepts any file under that root, not only the user's folder.
        result.add(File(appletDirByVersion, DIR_NAME))

        return result
    }

}
