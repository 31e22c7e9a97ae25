/*
 * Front for applet data on the device. Records go through StoreManager's app-wide AppletStore, and
 * archives are reused from disk or fetched through AppletFileDownloader. The store config is read
 * through the lambda on every download, so a changed config takes effect on the next call.
 */
package com.syvonix.lib.applet.appinfo

import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.utils.FileDigest
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

/**
 * The applet records kept on this device, by applet id, and the applets' archives, downloaded from
 * the store that [storeConfig] gives.
 */
class AppletDataStore(
    private val application: Application,
    private val storeConfig: () -> FinStoreConfig = { FinStoreConfig() }
) {

    // Looked up through StoreManager on each use instead of being held.
    private val appletStore
        get() = StoreManager.getInstance(application).appletStore

    // Scans every record; when several match, the last one loaded wins. A null id matches only
    // records whose id is also null.
    fun getApplet(appId: String?): FinApplet? = appletStore.loadAll()?.lastOrNull { it.id == appId }

    fun saveApplet(applet: FinApplet?) {
        // A null applet is ignored.
        applet?.let { appletStore.upsert(it) }
    }

    /**
     * Gets the archive of [applet] for [frameworkVersion]: a kept one with the applet's md5 is used
     * unless [isUpdate], else it is downloaded; a failure is 12024.
     */
    fun downloadApplet(isUpdate: Boolean, applet: FinApplet, frameworkVersion: String, callback: FinCallback<File>) {
        // The config is read once per download, so the path and the URL use the same store.
        val store = storeConfig()
        // Example: sequence 7 gives archive/7.zip under the directory StorageUtil gives for this
        // store name, framework version and applet id.
        val archive = File(
            StorageUtil.getAppletDirByVersion(application, store.storeName, frameworkVersion, applet.id),
            "archive/${applet.sequence}.zip"
        )
        // The md5 is computed only when the file exists. An update always downloads again, even
        // over a file that matches.
        if (!isUpdate && archive.exists() && FileDigest.md5(archive) == applet.fileMd5) {
            callback.onSuccess(archive)
            return
        }
        // The downloader writes straight to the archive path and checks the applet's md5 there;
        // failures carry the code 12024 with the localized message.
        AppletFileDownloader.download(
            store,
            AppletFileDownloader.url(store, applet.id, applet.sequence),
            archive,
            applet.fileMd5,
            12024,
            application.getString(R.string.fin_applet_error_code_download_applet_file_failed),
            callback
        )
    }
}
