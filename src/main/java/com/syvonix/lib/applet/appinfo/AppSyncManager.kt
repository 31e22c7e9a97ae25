/*
 * Brings an applet's extracted files on disk in line with the FinAppInfo passed in, then reports
 * the outcome on the UI thread through the given callback. syncApplet does all its disk work
 * inside runAsync and takes one of two paths: when the package manager has packages it only checks
 * and records the main package, otherwise it unzips a single archive into the applet's source
 * directory. checkNeedsUpdate compares the saved FinAppUnzippedInfo with the current version,
 * type, hashes and package mode. recordUnzipInfo writes that record after a successful sync, so a
 * later call with unchanged input skips the work. AppletCacheManager's cached flag decides whether
 * existing files are kept or wiped first.
 */
package com.syvonix.lib.applet.appinfo

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppContextProvider
import com.syvonix.lib.applet.main.isLocalApp
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.toErrorMessage
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AppUnzipper
import com.syvonix.lib.applet.utils.FileDigest
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipCallback
import java.io.File
import java.io.IOException

/**
 * FinAppInfo管理类
 *
 */
class AppSyncManager {
    /**
     * 同步小程序
     *
     * @param context
     * @param finAppInfo
     * @param callback
     */
    fun syncApplet(
        context: Context,
        finAppInfo: FinAppInfo,
        callback: FinSimpleCallback<Any>
    ) {
        // Sends every outcome to the UI thread; a failure missing either its code or its message
        // is reported as onError(-1, "") instead of passing nulls on.
        val resultCallback: (Boolean, Int?, String?) -> Unit = { success, code, message ->
            context.runOnUiThread {
                if (success) {
                    callback.onSuccess(null)
                } else {
                    if (code == null || message == null) {
                        callback.onError(-1, "")
                    } else {
                        callback.onError(code, message)
                    }
                }
            }
        }
        runAsync {
            // Null fields become empty strings, so the comparisons in checkNeedsUpdate and the
            // saved record work on non-null values; for example, a missing md5 only matches a
            // record whose md5 was also empty.
            val appId = finAppInfo.appId ?: ""
            val appType = finAppInfo.appType ?: ""
            val appVersion = finAppInfo.appVersion ?: ""
            val md5 = finAppInfo.md5 ?: ""
            val sha256 = finAppInfo.ftpkgSha256 ?: ""
            val appPath = finAppInfo.appPath ?: ""
            val storeName = finAppInfo.finStoreConfig.storeName
            val isLocalApp = finAppInfo.isLocalApp
            val apiVersion = finAppInfo.frameworkVersion
            val packages = finAppInfo.packages

            // Requires context to be a FinAppContextProvider whose appContext is a
            // FinAppContextInner; any other context throws ClassCastException inside the async
            // block.
            val packageManager = ((context as FinAppContextProvider).appContext as FinAppContextInner).packageManager
            val miniAppDir = StorageUtil.getMiniAppSourceDir(context, storeName, apiVersion, appId)
            val miniAppDirPath = miniAppDir.absolutePath

            //多包
            if (packageManager.hasPackages()) {

                // Marks the applet as cached when at least one package already has a stored file
                // and the first package has a download URL; the flag later keeps the main-package
                // branch from deleting the source directory.
                val hasStoredSubPkg =
                    packages.any { packageManager.getPackageStorageFile(it.name).exists() }
                val ftpkgUrl = packages.firstOrNull()?.ftpkgUrl
                if (!ftpkgUrl.isNullOrEmpty()) {
                    if (hasStoredSubPkg) {
                        AppletCacheManager.setCached(appId, true)
                    }
                }

                // An empty package list fails with code 13017; it is checked after the cache step,
                // which cannot set the flag here because any() is false on an empty list.
                if (packages.isEmpty()) {
                    resultCallback(
                        false, 13017,
                        context.getLocalResString(R.string.fin_applet_package_json_null).toErrorMessage()
                    )
                    return@runAsync
                }
                //本地配置，直接读取assets
                if (isLocalApp) {
                    // Local apps hand the packages to the package manager to be read from assets,
                    // and resultCallback is passed along for it to report through.
                    packageManager.getLocalAssetsPackages(packages, resultCallback)
                    return@runAsync
                }
                //更新主包
                if (checkNeedsUpdate(
                        context,
                        appId,
                        appType,
                        appVersion,
                        md5,
                        sha256,
                        storeName,
                        apiVersion,
                        true
                    )
                ) {
                    // Both branches save a record flagged as a subpackage load and report success;
                    // only the uncached branch first deletes the source directory, so stale
                    // extracted files are dropped.
                    if (AppletCacheManager.isCached(appId)) {
                        recordUnzipInfo(
                            context,
                            appId,
                            appType,
                            appVersion,
                            md5,
                            sha256,
                            storeName,
                            apiVersion,
                            true
                        )
                        resultCallback(true, null, null)
                    } else {
                        FileDigest.deleteFile(miniAppDirPath)
                        recordUnzipInfo(
                            context,
                            appId,
                            appType,
                            appVersion,
                            md5,
                            sha256,
                            storeName,
                            apiVersion,
                            true
                        )
                        resultCallback(true, null, null)
                    }
                } else {
                    // An up-to-date record means nothing on disk is changed.
                    resultCallback(true, null, null)
                }
                return@runAsync
            }

            //单包
            if (!checkNeedsUpdate(
                    context,
                    appId,
                    appType,
                    appVersion,
                    md5,
                    sha256,
                    storeName,
                    apiVersion,
                    false
                )
            ) {
                FLog.d(TAG, "The applet archive file does not need to be unzipped once again")
                resultCallback(true, null, null)
                return@runAsync
            }

            // path starts as appPath; local apps replace it with a copy of the asset archive named
            // after appId, or with null when the asset cannot be opened or copied.
            var path: String? = appPath
            // 本地模式，从 assets 复制压缩包
            if (isLocalApp) {
                path = try {
                    val inputStream = context.assets.open("$appId.zip")
                    val destPath = "${StorageUtil.getMiniAppRootDir(context, finAppInfo)}$appId.zip"
                    FileDigest.copyStreamToFile(inputStream, destPath)
                    destPath
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }
            }

            // A blank or missing path, including a failed asset copy, fails with code 13015 before
            // any file is touched.
            if (path.isNullOrBlank()) {
                resultCallback(
                    false, 13015,
                    context.getLocalResString(R.string.fin_applet_path_null).toErrorMessage()
                )
                return@runAsync
            }

            // When cached, success and the new record depend on the stream-loaded directory
            // existing; without it the sync fails as an unzip would.
            if (AppletCacheManager.isCached(appId)) {
                val dir = packageManager.getStreamLoadedDir()
                // The check uses the package manager's stream-loaded directory rather than
                // miniAppDir, so an existing miniAppDir alone does not count.
                if (dir.exists()) {
                    resultCallback(true, null, null)
                    recordUnzipInfo(
                        context,
                        appId,
                        appType,
                        appVersion,
                        md5,
                        sha256,
                        storeName,
                        apiVersion,
                        false
                    )
                } else {
                    resultCallback(false, 13004, context.getLocalResString(R.string.fin_applet_unzip_failed))
                }
            } else {
                // Clears the old extracted files and any stream package file stored under version
                // "0.0.0", so the archive unzips into an empty directory.
                FileDigest.deleteFile(miniAppDirPath)
                var streamFile = StorageUtil.getStreamPackageFile(
                    context,
                    storeName,
                    "0.0.0",
                    appId
                );
                if (streamFile.exists()) {
                    FileDigest.deleteFile(streamFile.absolutePath)
                }

                // Progress 103 is reported before unzipping starts, and 104, carrying the archive
                // size in bytes as a string, after it succeeds.
                callback.onProgress(103, null)
                // The third argument is the MD5 string of "miniprogram" followed by appId, so it
                // differs for each applet.
                AppUnzipper.unzip(
                    path, miniAppDirPath, MD5Utils.getMD5String("miniprogram$appId"),
                    callback = object : ZipCallback {
                        override fun onSuccess() {
                            FLog.d(TAG, "onSuccess")
                            callback.onProgress(104, File(path).length().toString())
                            resultCallback(true, null, null)
                            // The record is saved only after a successful unzip; on failure the
                            // previous, mismatching record stays, so the next sync tries again.
                            recordUnzipInfo(
                                context,
                                appId,
                                appType,
                                appVersion,
                                md5,
                                sha256,
                                storeName,
                                apiVersion,
                                false
                            )
                        }

                        override fun onFailure(description: String) {
                            FLog.d(TAG, "onFailure : $description")
                            // The failure description is only logged; the caller gets code 13004
                            // with the localized unzip-failed message.
                            resultCallback(
                                false, 13004,
                                context.getLocalResString(R.string.fin_applet_unzip_failed)
                            )
                        }
                    })
            }
        }
    }

    /**
     * Returns true when no record exists or any saved field differs; the package mode must match
     * too, so switching between single and multi-package loading forces an update.
     */
    private fun checkNeedsUpdate(
        context: Context,
        appId: String,
        appType: String,
        appVersion: String,
        md5: String,
        sha256: String,
        storeName: String,
        apiVersion: String,
        isSubpackagesLoad: Boolean
    ): Boolean {
        val unzipInfo = StorageUtil.getUnzipInfo(context, storeName, apiVersion, appId)
        if (unzipInfo != null) {
            // A sha256 match counts only when at least one side has a value: with stored "abc" and
            // current "abc" the md5 may differ, but when neither side has a sha256 the md5 must
            // match.
            val eitherSha256HasValue = !unzipInfo.appFtpkgSha256.isNullOrEmpty() || sha256.isNotEmpty()
            val sha256Matches = eitherSha256HasValue && unzipInfo.appFtpkgSha256 == sha256
            val isUpToDate = unzipInfo.appVersion == appVersion &&
                    unzipInfo.appType == appType &&
                    (unzipInfo.appMd5 == md5 || sha256Matches) &&
                    unzipInfo.isSubpackagesLoad == isSubpackagesLoad
            if (isUpToDate) {
                return false
            }
        }
        return true
    }

    /**
     * Saves the record keyed by store name, framework version and appId; loadedSubpackages is read
     * back as isSubpackagesLoad by checkNeedsUpdate.
     */
    private fun recordUnzipInfo(
        context: Context,
        appId: String,
        appType: String,
        appVersion: String,
        md5: String,
        sha256: String?,
        storeName: String,
        apiVersion: String,
        loadedSubpackages: Boolean
    ) {
        val unzipInfo = FinAppUnzippedInfo(
            appId, appType, appVersion, md5, sha256, loadedSubpackages
        )

        StorageUtil.saveUnzipInfo(context, storeName, apiVersion, appId, unzipInfo)
    }

    companion object {
        private const val TAG = "FinAppSyncManager"
    }
}
