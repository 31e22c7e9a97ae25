/*
 * Builds the package's local file from the applet info, then has the downloader fetch that file
 * name from the store. It passes the expected md5, error code 13005 and its message, and the
 * callback gets either the file or the failure.
 */
package com.syvonix.lib.applet.main.load

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appinfo.AppletFileDownloader
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

/**
 * Downloads an applet's package zip from its store into the applet's package folder, checked
 * against the package's md5; a failure is 13005.
 */
class PackageLoader(private val context: Context) {

    fun loadPackage(info: FinAppInfo, pack: Package, callback: FinCallback<File>) {
        // The download URL reuses this file's name, so the remote and local names match.
        val file = StorageUtil.getPackageFile(context, info, pack)
        AppletFileDownloader.download(
            info.finStoreConfig,
            AppletFileDownloader.url(info.finStoreConfig, info.appId, info.sequence, file.name),
            file,
            pack.fileMd5,
            13005,
            context.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed),
            callback
        )
    }
}
