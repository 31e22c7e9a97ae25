package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.util.ArrayList

/**
 * 小程序 usr 私有目录，路径为 appletPrivateDir + userdata/用户目录
 */
class AppletUsrDirProvider(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String
) : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {

    companion object {
        private const val DIR_NAME = "userdata"

        /**
         * Copies the store name, framework version and appId from the config.
         */
        @JvmStatic
        fun createByAppConfig(
            context: Context,
            appConfig: AppConfig
        ): AppletUsrDirProvider {
            return AppletUsrDirProvider(
                context,
                appConfig.finAppletStoreName,
                appConfig.frameworkVersion,
                appConfig.appId
            )
        }
    }

    /**
     * Builds appletDir/userdata/<user folder> and creates it when it does not exist.
     */
    override fun getDirForWrite(): File {
        val appletDir = StorageUtil.getAppletDir(context, finAppletStoreName, appId)
        val userdataDirName = File(appletDir, DIR_NAME)
        val fileDir = File(userdataDirName, getUserDir())
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }
        return fileDir
    }

    /**
     * The current folder comes first and matches the write path exactly. The versioned folder is
     * checked only when the current one lacks the file.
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
