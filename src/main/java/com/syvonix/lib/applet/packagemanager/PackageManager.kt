/*
 * Resolves which packages a page needs and makes them ready on disk. initPackages or a page
 * request calls fetchPackages, which finds the page's package and, for an ordinary subpackage, the
 * main package. getPackage then picks bundled assets, the host factory or a download, and
 * unzipAndLoadPackage unpacks each package through unzipPackageFile into one shared source
 * directory. Results travel back through layers of small FinCallback adapters, each reshaping the
 * value for the caller above. Games take their own path through getGameEntryPackage and
 * loadModuleSubpackage. Several pieces of state are shared between calls: the page map, the two
 * loaded-script sets, AppletCacheManager's global ftpkg flags, and the marker files in the source
 * directory.
 */
package com.syvonix.lib.applet.packagemanager

import android.text.TextUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.DirUtils
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.getZipPassword
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.isTrue
import com.syvonix.lib.applet.modules.ext.normalizePageName
import com.syvonix.lib.applet.modules.ext.toErrorMessage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logOfflinePackage
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.utils.AppUnzipper
import com.syvonix.lib.applet.utils.FileDigest
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipCallback
import org.json.JSONObject
import java.io.File

/**
 * Per-activity bookkeeping for the applet's packages. It maps pages to packages, decides whether
 * each package is reused, unpacked, copied from the host or downloaded, and records which package
 * scripts the page side has loaded. Its state is never cleared, so it lives as long as the
 * activity.
 */
internal class PackageManager(private val activity: FinAppHomeActivity) {

    /**
     * Set by the first loadPagesByPackage call. findPackageByPage checks it, so the page map is
     * built on the first lookup rather than at construction.
     */
    private var pagesLoaded = false
    /**
     * Maps each package name to its page paths with the suffix removed. It is read only by
     * findPackageByPage.
     */
    private val pagesByPackage = hashMapOf<String, HashSet<String>>()
    /**
     * Holds the package names the page side reported through either onPackageLoad overload.
     * isPackageLoaded queries it.
     */
    private val loadedPackageJss by lazy {
        hashSetOf<String>()
    }
    /**
     * Holds the script file names reported by onPackageJsLoadCompleted. isPackageJsLoadCompleted
     * needs every queried name to be in here.
     */
    private val loadCompletedPackageJss by lazy {
        hashSetOf<String>()
    }

    /**
     * These getters read the activity's fields again on every access, so they always reflect what
     * the activity holds at that moment.
     */
    private val appContext: FinAppContext
        get() = activity.appContext
    private val finAppInfo: FinAppInfo
        get() = activity.mFinAppInfo
    private val appConfig: AppConfig
        get() = activity.mAppConfig
    private val finAppletContainer: FinAppletContainer
        get() = activity.finAppletContainer
    private val packageLoader
        get() = finAppletContainer.getLoader().getPackageLoader()

    /**
     * The list itself can be null and can contain null entries, so each reader below checks for
     * both.
     */
    private val packages: List<Package?>?
        get() = finAppInfo.packages

    /**
     * Built on first use, and only when the app config names an offline factory class. Otherwise
     * the cached value stays null, and getOfflinePackage reports that as 13018.
     */
    private val localPackageFactory by lazy {
        appContext.finAppConfig.offlinePackageFactoryClass?.let { AbsOfflinePackageFactory.createFactory(it) }
    }

    /**
     * Fills pagesByPackage once, keyed by package name. At most one of the suffixes .html,
     * .webview.js or .appservice.js is stripped. For example, "pages/a/index.html" becomes
     * "pages/a/index". Unnamed packages are skipped, and pagesLoaded is set even when there are no
     * packages, so the map is never rebuilt.
     */
    private fun loadPagesByPackage() {
        packages?.let { packages ->
            if (packages.isNotEmpty()) {
                for (pack in packages) {
                    val pagePaths = pack?.pages ?: continue
                    val pages = hashSetOf<String>()
                    for (page in pagePaths) {
                        // Plugin URLs are rewritten by the app config before suffixes are
                        // stripped, so the stored keys are in the rewritten form.
                        var noSuffixPage = activity.mAppConfig.replacePluginUrl(page)
                        if (noSuffixPage.endsWith(".html")) {
                            noSuffixPage = noSuffixPage.removeSuffix(".html")
                        } else if (noSuffixPage.endsWith(".webview.js")) {
                            noSuffixPage = noSuffixPage.removeSuffix(".webview.js")
                        } else if (noSuffixPage.endsWith(".appservice.js")) {
                            noSuffixPage = noSuffixPage.removeSuffix(".appservice.js")
                        }
                        pages.add(noSuffixPage)
                    }
                    // A later package with the same name replaces the page set of an earlier one.
                    val name = pack.name
                    if (name != null) {
                        pagesByPackage[name] = pages
                    }
                }
            }
        }
        pagesLoaded = true
    }

    /**
     * The result comes entirely from StorageUtil for this applet's info. Every path below that can
     * skip unpacking asks this first.
     */
    fun isPackageLocal(pack: Package): Boolean {
        return StorageUtil.isPackageLocal(activity, finAppInfo, pack)
    }

    /**
     * 查找{nameOrRoot}对应的Package
     */
    fun findPackageByNameOrRoot(nameOrRoot: String?): Package? {
        // A null, empty or all-whitespace query matches nothing.
        if (nameOrRoot.isNullOrBlank()) {
            return null
        }
        // A trailing "/" is also tried as "_". For example, "sub/" matches a name or root of
        // "sub/" or "sub_".
        val nameOrRootFind =
            if (nameOrRoot.endsWith("/")) {
                nameOrRoot.removeSuffix("/") + "_"
            } else {
                nameOrRoot
            }
        FLog.d(
            "PackageManager",
            "checkPreDownloadSubpackages nameOrRoot : $nameOrRoot ; nameOrRootFind : $nameOrRootFind"
        )
        // The first package in list order that passes any of the four comparisons is returned, so
        // a name match gives no priority over an earlier package's root match.
        val packages = packages ?: return null
        for (pack in packages) {
            if (pack?.name == nameOrRoot || pack?.root == nameOrRoot ||
                pack?.name == nameOrRootFind || pack?.root == nameOrRootFind
            ) {
                return pack
            }
        }
        return null
    }

    fun hasPackages(): Boolean {
        // A null list and an empty list both count as having no packages.
        return !packages.isNullOrEmpty()
    }

    /**
     * Blank names never count as loaded.
     */
    fun isPackageLoaded(packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) {
            return false
        }
        // The name must match exactly; it is not normalized.
        return loadedPackageJss.contains(packageName)
    }

    /**
     * Blank names are ignored.
     */
    fun onPackageLoad(packageName: String?) {
        if (packageName.isNullOrBlank()) {
            return
        }
        loadedPackageJss.add(packageName)
        FLog.d("PackageManager", "onPackageLoad $loadedPackageJss")
    }

    /**
     * pagesByPackage is a HashMap, so if a page is listed in two packages, which one is returned
     * is unspecified. The packages!! call is reached only when the map is non-empty, which
     * requires packages to be non-null.
     */
    fun findPackageByPage(page: String?): Package? {
        // The page is normalized before lookup, and a blank result after normalizing returns null
        // before the map is built.
        val pagePath = normalizePageName(page)
        if (pagePath.isNullOrBlank()) {
            return null
        }
        if (!pagesLoaded) {
            loadPagesByPackage()
        }
        for ((name, pagePaths) in pagesByPackage) {
            if (pagePaths.contains(pagePath)) {
                // The map holds only the name, so the Package object is found again by scanning
                // the list, and the first package with that name is returned.
                packages!!.forEach {
                    if (it?.name == name) {
                        return it
                    }
                }
            }
        }
        return null
    }

    /**
     * Takes the same store, framework version and appId as getPackageDownloadFile. getPackage
     * renames a verified pending download onto this file.
     */
    fun getPackageStorageFile(packageName: String?): File {
        return StorageUtil.getPackageStorageFile(
            activity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId,
            packageName
        )
    }

    fun getPackageDownloadFile(packageName: String?): File {
        return StorageUtil.getPackageDownloadFile(
            activity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId,
            packageName
        )
    }

    /**
     * Local applets are skipped. startParams.pageURL, when not blank, overrides rootPath, and a
     * leading "/" is dropped. If the path is still blank, the first page of the main package is
     * used. If no package is found, the method returns without calling the callback. The fetch
     * runs off the calling thread.
     */
    fun initPackages(callback: FinCallback<List<Package>>?) {
        if (appContext.isLocalApplet) {
            return
        }
        // rootPath is the start page used when no pageURL was passed.
        var path = appConfig.rootPath
        val startParams = appContext.startParams
        FLog.d("PackageManager", "initPackages startParams : $startParams")
        startParams?.pageURL?.let {
            if (it.isNotBlank()) {
                path = it
            }
        }
        // remove leading '/'
        path = path.removePrefix("/")

        // For example, a rootPath of "/" with no pageURL strips to "", so the first page of
        // "__APP__" is used.
        if (path.isBlank()) {
            findAppPackage()?.let {
                val pages = it.pages
                // A null first entry gives an empty path, which skips the page lookup below.
                if (!pages.isNullOrEmpty()) {
                    path = pages[0] ?: ""
                }
            }
        }

        FLog.d("PackageManager", "initPackages path : $path")

        // The main package is the default, and the page's own package replaces it only when the
        // page is found. pack only decides whether to go on, because fetchPackages resolves
        // packages again from path.
        var pack: Package? = findAppPackage()
        if (!path.isNullOrBlank()) {
            findPackageByPage(path)?.let {
                pack = it
            }
        }
        FLog.d("PackageManager", "initPackages pack : $pack")

        pack ?: return

        // The caller's callback is invoked from the background task, not on the calling thread.
        runAsync {
            fetchPackages(
                path,
                object : FinCallback<List<Package>> {
                    override fun onSuccess(data: List<Package>) {
                        callback?.onSuccess(data)
                        FLog.d("PackageManager", "initPackages getPackages onSuccess")
                    }

                    override fun onProgress(progress: Int, result: String?) {
                        callback?.onProgress(progress, result)
                        // Each progress code is also reported as an event after the caller has
                        // seen it.
                        reportSubpackageEvent(progress, result)
                    }

                    override fun onError(errorCode: Int, error: String?) {
                        callback?.onError(errorCode, error)
                    }
                }
            )
        }
    }

    fun getStreamLoadedDir(): File {
        val frameworkVersion = finAppInfo.frameworkVersion
        // An empty framework version is replaced with "0.0.0", but only for this directory.
        var version = if (TextUtils.isEmpty(frameworkVersion)) "0.0.0" else frameworkVersion
        return StorageUtil.getStreamLoadedDir(
            activity,
            finAppInfo.finStoreConfig.storeName,
            version,
            finAppInfo.appId
        )
    }

    /**
     * Unlike getStreamLoadedDir, this passes an empty framework version through unchanged.
     */
    fun getMiniAppSourceDir(): File {
        return StorageUtil.getMiniAppSourceDir(
            activity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId
        )
    }

    /**
     * Synchronized, so the file checks, renames and deletes below never interleave for two
     * packages on this instance. The source is chosen in a fixed order: bundled assets, then the
     * host-supplied offline flow, then the network.
     */
    @Synchronized
    private fun getPackage(pack: Package, callback: FinCallback<Package>) {
        // Bundled-asset applets never reach the network or the ftpkg checks below.
        if (appContext.isLocalAssetsApplet) {
            getLocalAssetsPackage(pack, callback)
            return
        }

        if (appContext.isLocalApplet) {
            getOfflinePackage(pack, callback)
            return
        }

        // This is the zip path in this applet's unzip directory. It is used for the early return
        // and, for non-cached applets, for the md5 comparison.
        val packageFile = getPackageFile(pack)
        val packageFileExists = packageFile.exists()
        if (packageFileExists) {
            // Only a plain zip with no ftpkgUrl that is already unpacked is accepted before the
            // stream-cache checks run.
            if (pack.ftpkgUrl.isNullOrEmpty() && isPackageLocal(pack)) {
                callback.onSuccess(pack)
                return
            }
        }

        if (isNotNullOrEmpty(pack.ftpkgUrl)) {
            // This marks the applet as ftpkg-cached, which makes AppletCacheManager.isCached pick
            // the first branch of needDownloadPackage below.
            AppletCacheManager.setFtpkgCached(finAppInfo.appId, true)
        }

        val fileMd5 = pack.fileMd5
        // The digest is computed even when the file is missing. A null or blank digest forces a
        // download in the non-cached branch.
        val packageMd5 = FileDigest.md5(packageFile)
        var appFtpkgSha256 = ""
        var needDownloadFtpkg = false

        // needDownloadFtpkg ends true only when storage should now hold a non-empty ftpkg. That
        // happens when the pending download had the recorded sha256 and was renamed into place, or
        // when no download was pending but storage already had one. A pending download with a
        // different sha256 is deleted and the flag stays false.
        if (pack.ftpkgSha256 != null) {
            // Missing stream info or a missing field gives "", which never equals a non-empty
            // ftpkgSha256.
            appFtpkgSha256 = StorageUtil.getStreamLoadedInfo(
                activity,
                finAppInfo.finStoreConfig.storeName,
                finAppInfo.frameworkVersion,
                pack.name ?: "",
                finAppInfo.appId
            )?.appFtpkgSha256 ?: ""
            val downloadFile = getPackageDownloadFile(pack.name)
            val storageFile = getPackageStorageFile(pack.name)
            if (downloadFile.exists() && downloadFile.length() > 0) {
                // For example, a recorded "abc" against an ftpkgSha256 of "abd" deletes the
                // pending download, while equal values rename it over the stored file.
                if (pack.ftpkgSha256 != appFtpkgSha256) {
                    downloadFile.delete()
                    needDownloadFtpkg = false
                } else {
                    downloadFile.renameTo(storageFile)
                    needDownloadFtpkg = true
                }
            } else if (
                storageFile.exists() && storageFile.length() > 0
            ) {
                needDownloadFtpkg = true
            }

            if (needDownloadFtpkg) {
                AppletCacheManager.clearFtpkgCache()
            }

        }

        // Cached applet: download unless a stored ftpkg is usable and its recorded sha256, when
        // known, still matches. For example, a stored file with a recorded sha256 of "" and a flag
        // of true skips the download. Non-cached applet: download when the zip is missing, its md5
        // can't be read, or it differs from fileMd5.
        val needDownloadPackage = if (AppletCacheManager.isCached(finAppInfo.appId)) {
            when {
                !needDownloadFtpkg -> true
                pack.ftpkgSha256 != appFtpkgSha256 && !appFtpkgSha256.isNullOrBlank() -> true
                else -> false
            }
        } else {
            // For example, a fileMd5 of "a1" with a zip hashing to "a1" gives false, while a
            // missing zip gives true whatever the hashes are.
            !packageFileExists || packageMd5.isNullOrBlank() || fileMd5 != packageMd5
        }
        FLog.d("PackageManager", "getPackage pack : $pack, needDownloadPackage : $needDownloadPackage")
        if (needDownloadPackage) {
            // Any previous archive is removed first, so a failed download cannot leave a stale zip
            // that the md5 check would later read.
            val oldFile = StorageUtil.getPackageFile(activity, finAppInfo, pack)
            if (oldFile.exists()) {
                oldFile.delete()
            }
            val packageName = pack.name ?: ""
            // Progress codes 101/102 mark download start and done, and 103/104 mark unzip start
            // and done. Results for 102 and 104 take the form "name&bytes", which
            // reportSubpackageEvent splits.
            callback.onProgress(101, packageName)
            // Only the returned file's length is used, for the 102 event. The branches below work
            // out the expected locations again from pack.
            packageLoader.loadPackage(finAppInfo, pack, object : FinSimpleCallback<File>() {
                override fun onSuccess(file: File) {
                    callback.onProgress(102, packageName + "&" + file.length())
                    val packageFile = getPackageFile(pack)
                    // Cached applets load straight from the stored ftpkg, so success only needs
                    // that file to exist and nothing is unzipped.
                    if (AppletCacheManager.isCached(finAppInfo.appId)) {
                        if (getPackageStorageFile(pack.name).exists()) {
                            callback.onSuccess(pack)
                        } else {
                            callback.onError(9000, activity.getString(R.string.fin_applet_error_code_subpackage_file_not_exist))
                        }
                        // This runs after both outcomes, so the ftpkg cache is reset even when the
                        // stored file is missing.
                        AppletCacheManager.clearFtpkgCache()
                    } else if (packageFile.exists()) {
                        // A package that already counts as unpacked skips unpacking the new zip.
                        if (isPackageLocal(pack)) {
                            callback.onSuccess(pack)
                            return
                        }
                        unzipAndLoadPackage(pack, packageFile, callback)
                    } else {
                        callback.onError(
                            9000,
                            activity.getString(R.string.fin_applet_error_code_subpackage_file_not_exist)
                        )
                    }
                }

                override fun onError(errorCode: Int, error: String?) {
                    callback.onError(errorCode, error)
                }
            })
        } else if (needDownloadFtpkg) {
            // No download is needed and a usable ftpkg is stored, so nothing is unzipped.
            callback.onSuccess(pack)
        } else if (isPackageLocal(pack)) {
            callback.onSuccess(pack)
        } else {
            // The zip's md5 matched but its contents are not unpacked yet, so the existing zip is
            // unpacked without downloading.
            unzipAndLoadPackage(pack, packageFile, callback)
        }
    }

    /**
     * Resolves the packages a page needs. A main or independent package is loaded alone. An
     * ordinary subpackage loads the main package first and then itself, and on success it reports
     * [main, sub] in that order. A null or blank path, a page in no package, or a missing main
     * package each yield 13001.
     */
    @Synchronized
    fun fetchPackages(path: String?, callback: FinCallback<List<Package>>) {
        FLog.d("PackageManager", "getPackages path : $path isGame=${finAppletContainer.isGame()}")
        // Games skip page resolution entirely, and path is ignored.
        if (finAppletContainer.isGame()) {
            getGameEntryPackage(callback)
            return
        }
        path ?: run {
            callback.onError(
                13001,
                activity.getString(R.string.fin_applet_page_not_found_notice).toErrorMessage()
            )
            return
        }

        if (path.isBlank()) {
            callback.onError(
                13001,
                activity.getString(R.string.fin_applet_page_not_found_notice).toErrorMessage()
            )
            return
        }
        // This is used only when the applet has no package list, to check that the path exists as
        // a plain file in the source directory.
        val miniAppSourceDir = getMiniAppSourceDir()
        if (hasPackages()) {
            val pack = findPackageByPage(path)
            if (pack == null) {
                callback.onError(
                    13001,
                    activity.getString(R.string.fin_applet_page_not_found_notice).toErrorMessage()
                )
                return
            }

            val isAppPackage = isAppPackage(pack)
            // A missing independent flag counts as false.
            val independent = pack.independent ?: false
            FLog.d(
                "PackageManager",
                "getPackages isAppPackage=$isAppPackage independent=$independent"
            )
            // PackageListCallback wraps the single resolved package in a one-element list.
            if (isAppPackage || independent) {
                getPackage(pack, PackageListCallback(callback, pack))
                return
            }

            // 非独立分包，并且不是主包，就需要加载主包
            val appPackage = findAppPackage()
            if (appPackage == null) {
                callback.onError(
                    13001,
                    activity.getString(R.string.fin_applet_page_not_found_notice).toErrorMessage()
                )
                return
            }

            // The main package is fetched before the subpackage. Its marker is therefore already
            // in the source directory when the subpackage unpacks, and unzipAndLoadPackage then
            // keeps the shared framework scripts.
            getPackage(
                appPackage,
                object : FinCallback<Package> {
                    override fun onSuccess(data: Package) {
                        // Errors and progress from both stages go to the same caller callback, so
                        // the caller can see two runs of 101 to 104, one per package.
                        getPackage(pack, object : FinCallback<Package> {
                            override fun onSuccess(data: Package) {
                                callback.onSuccess(arrayListOf(appPackage, pack))
                            }

                            override fun onError(errorCode: Int, error: String?) {
                                callback.onError(errorCode, error)
                            }

                            override fun onProgress(progress: Int, result: String?) {
                                callback.onProgress(progress, result)
                            }
                        })
                    }

                    override fun onError(errorCode: Int, error: String?) {
                        callback.onError(errorCode, error)
                    }

                    override fun onProgress(progress: Int, result: String?) {
                        callback.onProgress(progress, result)
                    }
                })
        } else if (File(miniAppSourceDir, path).exists()) { // 无subpackage的情况
            callback.onSuccess(emptyList())
        } else {
            callback.onError(
                13001,
                activity.getString(R.string.fin_applet_page_not_found_notice).toErrorMessage()
            )
            return
        }
    }

    /**
     * For 102 and 104, "sub1&20480" reports name "sub1" with packageSize 20480. For 101 and 103,
     * the whole result is the name and the size is null.
     */
    private fun reportSubpackageEvent(progress: Int, result: String?) {
        when (progress) {
            // Only codes 101 to 104 are reported. Other codes, such as 1 from unzipAndLoadPackage,
            // fall into the empty else.
            101 -> {
                finAppletContainer.getLoader().reportEvent(
                    "download_sub_package_start",
                    result ?: "",
                    isSubPackage = true,
                    extras = mapOf("packageSize" to null)
                )
            }
            102 -> {
                finAppletContainer.getLoader().reportEvent(
                    "download_sub_package_done",
                    result?.substringBefore("&") ?: "",
                    isSubPackage = true,
                    extras = mapOf("packageSize" to result?.substringAfter("&")?.toLong())
                )
            }
            103 -> {
                finAppletContainer.getLoader().reportEvent(
                    "unzip_sub_package_start",
                    result ?: "",
                    isSubPackage = true,
                    extras = mapOf("packageSize" to null)
                )
            }
            104 -> {
                finAppletContainer.getLoader().reportEvent(
                    "unzip_sub_package_done",
                    result?.substringBefore("&") ?: "",
                    isSubPackage = true,
                    extras = mapOf("packageSize" to result?.substringAfter("&")?.toLong())
                )
            }
            else -> {
            }
        }
    }

    fun isAppPackage(pack: Package): Boolean {
        // The main package is identified only by the name "__APP__". isUnzipDirReusable also
        // searches marker names for this text.
        return pack.name == "__APP__"
    }

    /**
     * Returns the first non-null package named "__APP__", or null when the list is null or has no
     * such entry.
     */
    fun findAppPackage(): Package? {
        packages?.let {
            return it.find { pack -> pack != null && isAppPackage(pack) }
        }
        return null
    }

    /**
     * An explicit filename wins. Otherwise the file is "<name>.zip" in the unzip directory of the
     * given info, falling back to this applet's info.
     */
    fun getPackageFile(pack: Package, info: FinAppInfo? = null): File {
        val unzipDir = StorageUtil.getUnzipDir(activity, info ?: finAppInfo)
        // For example, name "sub1" with no filename gives "sub1.zip", and a null name gives
        // "null.zip".
        val packageFileName = if (pack.filename.isNullOrBlank()) pack.name + ".zip"
        else pack.filename
        return File(unzipDir, packageFileName)
    }

    /**
     * A game always starts from the first non-null main package. Errors are -1 when there is no
     * package list and -3 when there is no main package.
     */
    private fun getGameEntryPackage(callback: FinCallback<List<Package>>) {
        // This check repeats the one in fetchPackages, so calling the method for a non-game does
        // nothing.
        if (!finAppletContainer.isGame()) return

        if (packages.isNullOrEmpty()) {
            callback.onError(-1, activity.getString(R.string.fin_game_no_packages))
            return
        }

        val startParams = appContext.startParams
        FLog.d("PackageManager", "getGameEntryPackage startParams=$startParams")
        val mainPkg: Package?

        if (startParams != null) {
            val path = startParams.pageURL
            FLog.d(
                "PackageManager",
                "getGameEntryPackage path=$path packages.size=${packages!!.size}"
            )
            mainPkg = packages!!.firstOrNull {
                if (it == null) {
                    return@firstOrNull false
                }
                FLog.d("PackageManager", "getGameEntryPackage pkg=$it")
                isAppPackage(it)
            }
        } else {
            mainPkg = packages!!.firstOrNull { it != null && isAppPackage(it) }
        }


        FLog.d("PackageManager", "getGameEntryPackage mainPkg=$mainPkg")

        if (mainPkg == null) {
            callback.onError(-3, activity.getString(R.string.fin_game_no_entry_package))
            return
        }

        val storagePackageFile = getPackageStorageFile(mainPkg.name)
        // A stored ftpkg is used directly. A pending download replaces it only when its sha256
        // matches the recorded one, and otherwise the download is discarded. The ftpkg cache is
        // reset and this applet is marked cached before success, with no unzip.
        if (storagePackageFile.exists() && isNotNullOrEmpty(mainPkg.ftpkgUrl)) {
            val streamInfo = StorageUtil.getStreamLoadedInfo(
                activity,
                finAppInfo.finStoreConfig.storeName,
                finAppInfo.frameworkVersion,
                mainPkg.name ?: "",
                finAppInfo.appId
            )
            val downloadPackageFile = getPackageDownloadFile(mainPkg.name)
            // Without stream info, a pending download is left in place.
            if (streamInfo != null && downloadPackageFile.exists() && downloadPackageFile.length() > 0) {
                if (mainPkg.ftpkgSha256 == streamInfo.appFtpkgSha256) {
                    downloadPackageFile.renameTo(storagePackageFile)
                } else {
                    downloadPackageFile.delete()
                }
            }
            AppletCacheManager.clearFtpkgCache()
            // Marks this applet as cached, so later isCached checks, such as in
            // SubpackageDownloadCallback, take the stored-file path.
            AppletCacheManager.setFtpkgCached(finAppInfo.appId, true)
            callback.onSuccess(listOf(mainPkg))
            return
        }

        // Game packages must carry a filename, because the !! throws otherwise.
        val miniAppPackageFile = File(
            StorageUtil.getUnzipDir(activity, finAppInfo),
            mainPkg.filename!!
        )

        // Games unpack into the app config's source path rather than getMiniAppSourceDir, and with
        // no rename map or exclusion list.
        val unzipDir = File(appConfig.getMiniAppSourcePath(activity))
        // The target directory is created before any unzip or download callback can write into it.
        DirUtils.createDirs(unzipDir)

        if (miniAppPackageFile.exists()) {
            // A local zip is reused only when its md5 matches and no ftpkgUrl is set. Otherwise it
            // is deleted and downloaded again.
            if (mainPkg.fileMd5 == FileDigest.md5(miniAppPackageFile) &&
                mainPkg.ftpkgUrl.isNullOrEmpty()
            ) {
                unzipPackageFile(
                    mainPkg,
                    miniAppPackageFile,
                    unzipDir,
                    null,
                    null,
                    GameEntryUnzipCallback(callback, mainPkg)
                )
                return
            }

            miniAppPackageFile.delete()
        }

        // The download callback either unpacks into unzipDir or, for a cached applet, only checks
        // the stored file.
        packageLoader.loadPackage(
            finAppInfo,
            mainPkg,
            GameEntryDownloadCallback(mainPkg, callback, unzipDir)
        )
    }

    /**
     * Turns the loader's single-file result into the list callback of getGameEntryPackage.
     */
    private inner class GameEntryDownloadCallback(
        private val pack: Package,
        private val callback: FinCallback<List<Package>>,
        private val sourceDir: File
    ) : FinSimpleCallback<File>() {
        override fun onError(errorCode: Int, error: String?) {
            FLog.d(
                "PackageManager",
                "getGameEntryPackage download onError($errorCode, $error)"
            )
            callback.onError(errorCode, error)
        }

        override fun onSuccess(file: File) {
            FLog.d(
                "PackageManager",
                "getGameEntryPackage download onSuccess result=$file"
            )
            // For a cached applet, success is reported with the stored file and nothing is
            // unpacked.
            if (AppletCacheManager.isCached(finAppInfo.appId)) {
                if (getPackageStorageFile(pack.name).exists()) {
                    callback.onSuccess(listOf(pack))
                } else {
                    callback.onError(9000, activity.getString(R.string.fin_applet_error_code_subpackage_file_not_exist))
                }
            } else {
                // The file the loader returned is unpacked, not a path worked out again from pack.
                unzipPackageFile(
                    pack,
                    file,
                    sourceDir,
                    null,
                    null,
                    GameEntryDownloadUnzipCallback()
                )
            }
        }

        /**
         * As an inner class it reports the same pack and callback as the enclosing download
         * callback.
         */
        private inner class GameEntryDownloadUnzipCallback : FinCallback<Any?> {
            override fun onError(errorCode: Int, error: String?) {
                FLog.d(
                    "PackageManager",
                    "getGameEntryPackage download unzip onError($errorCode, $error)"
                )
                callback.onError(errorCode, error)
            }

            override fun onSuccess(data: Any?) {
                FLog.d(
                    "PackageManager",
                    "getGameEntryPackage download unzip onSuccess result=$data"
                )
                callback.onSuccess(listOf(pack))
            }

            override fun onProgress(progress: Int, result: String?) {
                callback.onProgress(progress, result)
            }
        }

        override fun onProgress(progress: Int, result: String?) {
            callback.onProgress(progress, result)
        }
    }

    /**
     * Used when an existing zip passed the md5 check. Unlike GameEntryDownloadCallback, it never
     * consults AppletCacheManager.
     */
    private inner class GameEntryUnzipCallback(
        private val callback: FinCallback<List<Package>>,
        private val pack: Package
    ) : FinCallback<Any?> {
        override fun onError(errorCode: Int, error: String?) {
            FLog.d(
                "PackageManager",
                "getGameEntryPackage unzip onError($errorCode, $error)"
            )
            callback.onError(errorCode, error)
        }

        override fun onSuccess(data: Any?) {
            FLog.d(
                "PackageManager",
                "getGameEntryPackage unzip onSuccess result=$data"
            )
            callback.onSuccess(listOf(pack))
        }

        override fun onProgress(progress: Int, result: String?) {
            callback.onProgress(progress, result)
        }
    }

    /**
     * Every package whose root equals moduleName is handled, and the returned info reflects the
     * last one. from is 0 when none matched, 1 when served locally and 2 when downloading.
     * localZipSize is the local zip's byte count narrowed to Int, or 0. The ftpkg case calls the
     * callback before this returns.
     */
    fun loadModuleSubpackage(
        moduleName: String,
        callback: FinCallback<File>
    ): GameSubpackageTaskInfo {
        // One unzip action, and so one caller callback, is shared by all matching packages, so the
        // callback can be called once per match.
        val unzipAction = GameSubpackageUnzipAction(callback)
        var result = GameSubpackageTaskInfo(0, 0)
        packages?.forEach { pack ->
            if (pack != null && pack.root == moduleName) {
                // A package whose root matches must have a filename for this path to be built.
                val miniAppPackageFile = File(
                    StorageUtil.getUnzipDir(activity, finAppInfo),
                    pack.filename!!
                )

                val unzipDir = File(appConfig.getMiniAppSourcePath(activity))

                val packageStorageFile = getPackageStorageFile(pack.name)
                // A stored ftpkg is returned as it is, with no sha256 or pending-download check,
                // unlike in getGameEntryPackage.
                if (isNotNullOrEmpty(pack.ftpkgUrl) && packageStorageFile.exists()) {
                    callback.onSuccess(packageStorageFile)
                    result = GameSubpackageTaskInfo(1, 0)
                    return@forEach
                }

                // For example, a 2048-byte local zip with no ftpkgUrl gives
                // GameSubpackageTaskInfo(1, 2048) and starts an unzip whose result reaches
                // callback.
                if (miniAppPackageFile.exists() && pack.ftpkgUrl.isNullOrEmpty()) {
                    unzipAction.unzipSubpackage(pack, miniAppPackageFile, unzipDir)
                    result = GameSubpackageTaskInfo(
                        1,
                        miniAppPackageFile.length().toInt()
                    )
                    return@forEach
                }

                packageLoader.loadPackage(
                    finAppInfo,
                    pack,
                    SubpackageDownloadCallback(pack, unzipDir, callback, unzipAction)
                )
                // The download finishes later through SubpackageDownloadCallback, and this only
                // records that one was started.
                result = GameSubpackageTaskInfo(2, 0)
            }
        }

        return result
    }

    /**
     * On the non-cached path the returned file is unpacked, and the entry directory is reported
     * rather than the archive. The loader's file must then be non-null.
     */
    private inner class SubpackageDownloadCallback(
        private val pack: Package,
        private val sourceDir: File,
        private val callback: FinCallback<File>,
        private val unzip: GameSubpackageUnzipAction
    ) : FinCallback<File> {
        override fun onSuccess(file: File?) {
            if (AppletCacheManager.isCached(finAppInfo.appId)) {
                val storage = getPackageStorageFile(pack.name)
                if (storage.exists()) {
                    callback.onSuccess(storage)
                } else {
                    callback.onError(9000, activity.getString(R.string.fin_applet_error_code_subpackage_file_not_exist))
                }
            } else {
                unzip.unzipSubpackage(pack, file!!, sourceDir)
            }
        }

        override fun onError(errorCode: Int, error: String?) {
            callback.onError(errorCode, error)
        }

        override fun onProgress(progress: Int, result: String?) {
            callback.onProgress(progress, result)
        }
    }

    /**
     * Gives unzip results the FinCallback<File> shape that loadModuleSubpackage promises its
     * caller.
     */
    private inner class GameSubpackageUnzipAction(private val callback: FinCallback<File>) {
        fun unzipSubpackage(
            pack: Package,
            file: File,
            sourceDir: File
        ) {
            // Callers receive the entry path sourceDir/root, not the archive, and root must not be
            // null.
            val entryFile = File(sourceDir, pack.root!!)
            FLog.d(
                "PackageManager",
                "getGameSubpackage doUnzip entryFile=${entryFile.absolutePath}"
            )
            unzipPackageFile(
                pack,
                file,
                sourceDir,
                null,
                null,
                GameSubpackageUnzipCallback(entryFile)
            )
        }

        /**
         * Drops the unzip result data and reports the entry path computed beforehand.
         */
        private inner class GameSubpackageUnzipCallback(private val file: File) : FinCallback<Any?> {
            override fun onError(errorCode: Int, error: String?) {
                callback.onError(errorCode, error)
            }

            override fun onSuccess(data: Any?) {
                callback.onSuccess(file)
            }

            override fun onProgress(progress: Int, result: String?) {
                callback.onProgress(progress, result)
            }
        }
    }

    /**
     * Names are only ever added, so a script once reported stays complete for the life of this
     * instance.
     */
    fun onPackageJsLoadCompleted(jsFiles: List<String>?) {
        if (jsFiles.isNullOrEmpty()) {
            return
        }
        loadCompletedPackageJss.addAll(jsFiles)
        FLog.d("PackageManager", "onPackageJsLoadCompleted $loadCompletedPackageJss")
    }

    /**
     * A null or empty list returns false, not true.
     */
    fun isPackageJsLoadCompleted(jsFiles: List<String>?): Boolean {
        if (jsFiles.isNullOrEmpty()) {
            return false
        }
        // For example, with {a.js, b.js} stored, [a.js] gives true and [a.js, c.js] gives false.
        return loadCompletedPackageJss.containsAll(jsFiles)
    }

    /**
     * Successes and failures both count. onResult fires once, with (true, null, null), when the
     * count reaches total. With a total of 0 it never fires.
     */
    private class CompletionCounter(
        private val total: Int,
        private val onResult: (Boolean, Int?, String?) -> Unit
    ) {
        private var completed = 0

        fun countDown() {
            completed++
            if (completed == total) {
                onResult(true, null, null)
            }
        }
    }

    /**
     * Failures are only logged, and each still advances the counter.
     */
    fun getLocalAssetsPackages(
        packages: List<Package>,
        onResult: (Boolean, Int?, String?) -> Unit
    ) {
        // packages is the parameter here, not the applet's list, so any subset can be prepared.
        val completionCounter = CompletionCounter(packages.size, onResult)
        for (pack in packages) {
            // Each package takes the asset path directly and never the network, whatever kind of
            // applet this is.
            getLocalAssetsPackage(pack, object : FinCallback<Package> {
                override fun onSuccess(result: Package) {
                    FLog.d("PackageManager", "getLocalAssetsPackage onSuccess $result")
                    completionCounter.countDown()
                }

                override fun onError(errorCode: Int, error: String?) {
                    FLog.e("PackageManager", "getLocalAssetsPackage onError $errorCode, $error")
                    completionCounter.countDown()
                }

                override fun onProgress(progress: Int, result: String?) {
                    FLog.d("PackageManager", "getLocalAssetsPackage onProgress $progress, $result")
                }
            })
        }
    }

    /**
     * When the package is not unpacked and its zip is missing, "<name>.zip" is copied from the app
     * assets. A failed copy yields 13020.
     */
    private fun getLocalAssetsPackage(pack: Package, callback: FinCallback<Package>) {
        if (isPackageLocal(pack)) {
            callback.onSuccess(pack)
            return
        }
        // Only the zip path depends on filename. The asset name is always "<name>.zip", even when
        // filename differs.
        val packageFile = getPackageFile(pack)
        if (!packageFile.exists()) {
            try {
                val packageFileName = pack.name + ".zip"
                val inputStream = activity.assets.open(packageFileName)
                FileDigest.copyStreamToFile(inputStream, packageFile.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onError(
                    13020,
                    activity.getString(R.string.fin_applet_error_code_get_local_subpackage_file_failed)
                )
                return
            }
        }
        // The zip is unpacked whether it was just copied or was already present.
        unzipAndLoadPackage(pack, packageFile, callback)
    }

    /**
     * Several packages are unpacked into one shared source directory. If any package is already
     * there, view.html and view-lazy.html are kept. If the main package or an independent one is
     * already there, the shared framework scripts are kept too. Each package's config and
     * appservice script are renamed per package. For "sub1" that gives
     * "sub1_subPackageConfig.json" and "sub1_appservice.app.js", so one package never overwrites
     * another's.
     */
    private fun unzipAndLoadPackage(
        pack: Package,
        packageFile: File,
        callback: FinCallback<Package>
    ) {
        // Progress 1 is a plain start notice that reportSubpackageEvent ignores.
        callback.onProgress(1, "unzipPackageSyncWithoutDuplicate start")

        // All non-game packages share this one directory, which is why the exclusion lists and
        // renames below are needed.
        val miniAppSourceDir = getMiniAppSourceDir()
        val excludeFileList = ArrayList<String>()
        if (!isUnzipDirClean(miniAppSourceDir)) { // 目录下已有解压过的分包
            excludeFileList.add("view-lazy.html")
            excludeFileList.add("view.html")
        }

        // For example, once "__APP__" has been unpacked, its marker makes both checks fail, so a
        // later subpackage skips all five files.
        if (!isUnzipDirReusable(miniAppSourceDir)) { // 目录下已有解压过的主包或独立分包
            excludeFileList.add("common.app.js")
            excludeFileList.add("pageframe.js")
            excludeFileList.add("webview.app.js")
        }

        unzipPackageFile(
            pack,
            packageFile,
            miniAppSourceDir,
            mapOf(
                getSubPackageConfigFileName() to pack.getSubPackageConfigJsonFileName(),
                "appservice.app.js" to pack.getAppServiceAppJsFileName()
            ),
            excludeFileList,
            UnzipCallback(callback, pack, packageFile)
        )
    }

    /**
     * The order is: already unpacked, then an existing zip, then a request to the host's package
     * factory. When no factory could be created, 13018 is reported and loadFromHost does nothing.
     */
    private fun getOfflinePackage(pack: Package, callback: FinCallback<Package>) {
        // The error handler and the host loader share the caller's callback, so every failure path
        // and the final unzip report to it.
        val errorHandler = DownloadErrorHandler(callback)
        val hostPackageLoader = HostPackageLoader(pack, errorHandler, callback)
        logOfflinePackage("尝试获取分包：${pack.filename}")
        if (isPackageLocal(pack)) {
            logOfflinePackage("分包文件解压后的目录及相关文件已存在，开始加载")
            callback.onSuccess(pack)
            return
        }

        logOfflinePackage("分包文件解压后的目录及相关文件不存在，开始检查分包文件")
        val packageFile = getPackageFile(pack)
        if (packageFile.exists()) {
            logOfflinePackage("分包文件已存在，开始解压并加载")
            unzipAndLoadPackage(pack, packageFile, callback)
            return
        }

        logOfflinePackage("分包文件不存在，开始从宿主应用获取")
        if (localPackageFactory == null) {
            logOfflinePackage("宿主应用分包工厂类实例化失败，错误")
            errorHandler.reportDownloadError(
                13018,
                activity.getString(R.string.fin_applet_error_code_no_package_factory)
            )
        }

        hostPackageLoader.loadFromHost(packageFile)
    }

    private inner class HostPackageLoader(
        private val pack: Package,
        private val errorHandler: DownloadErrorHandler,
        private val callback: FinCallback<Package>
    ) {
        fun loadFromHost(packageFile: File) {
            // A null factory makes this do nothing. Each retry calls it again with the same target
            // file.
            localPackageFactory?.let { factory ->
                factory.getPackageFile(
                    activity,
                    finAppInfo,
                    pack,
                    HostPackageFileCallback(factory, packageFile)
                )
            }
        }

        private inner class HostPackageFileCallback(
            private val factory: AbsOfflinePackageFactory,
            private val packageFile: File
        ) : FinCallback<File> {
            override fun onSuccess(file: File?) {
                // For example, with retries allowed, counts 0, 1 and 2 each lead to another
                // attempt, and the fourth null result reports 13019.
                if (file == null) {
                    logOfflinePackage("从宿主应用获取的分包文件为null")
                    // A retry is allowed only while the factory reports retryIfError and its count
                    // for this package is below 3. The count is cleared on the final error or
                    // after a successful copy.
                    if (factory.retryIfError() && factory.getPackageRetryCount(pack) < 3) {
                        factory.recordPackageRetryCount(pack)
                        loadFromHost(packageFile)
                    } else {
                        errorHandler.reportDownloadError(
                            13019,
                            activity.getString(R.string.fin_applet_error_code_get_subpackage_from_host_null)
                        )
                        factory.removePackageRetryCount(pack)
                    }
                    return
                }

                // The factory verifies the file itself. Its errorCode and errorMsg are passed
                // through when retries run out.
                val verifyResult = factory.verifyPackageFile(pack, file)
                if (verifyResult.isFailed.isTrue()) {
                    logOfflinePackage("从宿主应用获取的分包文件验证失败")
                    if (factory.retryIfError() && factory.getPackageRetryCount(pack) < 3) {
                        factory.recordPackageRetryCount(pack)
                        loadFromHost(packageFile)
                    } else {
                        errorHandler.reportDownloadError(verifyResult.errorCode, verifyResult.errorMsg)
                        factory.removePackageRetryCount(pack)
                    }
                    return
                }

                logOfflinePackage("从宿主应用获取分包文件成功，开始解压并加载")
                // Overwrites any earlier zip at the target path before unpacking.
                file.copyTo(packageFile, true)
                unzipAndLoadPackage(pack, packageFile, callback)
                // The retry count is cleared only after unzipAndLoadPackage returns.
                factory.removePackageRetryCount(pack)
            }

            override fun onError(errorCode: Int, error: String?) {
                logOfflinePackage("宿主应用执行error回调：$error")
                if (factory.retryIfError() && factory.getPackageRetryCount(pack) < 3) {
                    factory.recordPackageRetryCount(pack)
                    loadFromHost(packageFile)
                } else {
                    errorHandler.reportDownloadError(errorCode, error)
                    factory.removePackageRetryCount(pack)
                }
            }

            /**
             * Progress from the host is dropped, so offline loading produces no 101 or 102 events.
             */
            override fun onProgress(progress: Int, result: String?) {
            }
        }
    }

    private inner class DownloadErrorHandler(
        private val callback: FinCallback<Package>
    ) {
        fun reportDownloadError(errorCode: Int, error: String?) {
            // A null error message is replaced with the generic subpackage download failure text.
            val err = error ?: activity.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed).toErrorMessage()
            callback.onError(errorCode, err)
        }
    }

    /**
     * Turns a single-package result into the one-element list that fetchPackages promises. It
     * reports the constructor's pack, not the data argument.
     */
    private class PackageListCallback(
        private val callback: FinCallback<List<Package>>,
        private val pack: Package
    ) : FinCallback<Package> {
        override fun onSuccess(data: Package) {
            callback.onSuccess(arrayListOf(pack))
        }

        override fun onError(errorCode: Int, error: String?) {
            callback.onError(errorCode, error)
        }

        override fun onProgress(progress: Int, result: String?) {
            callback.onProgress(progress, result)
        }
    }

    private class UnzipCallback(
        private val callback: FinCallback<Package>,
        private val pack: Package,
        private val packageFile: File
    ) : FinCallback<Any?> {
        override fun onError(errorCode: Int, error: String?) {
            // The archive is deleted on failure, so the next attempt re-fetches it instead of
            // unpacking the same broken file again.
            packageFile.delete()
            callback.onError(errorCode, error)
        }

        /**
         * The unzipper's data is dropped, and the caller gets the pack it asked for.
         */
        override fun onSuccess(data: Any?) {
            callback.onSuccess(pack)
        }

        override fun onProgress(progress: Int, result: String?) {
            callback.onProgress(progress, result)
        }
    }

    /**
     * Preloads the subpackages named by the preload rule for pageURL. The list is announced first.
     * A "wifi" rule stops the preload on other networks with a fail message. Downloads run off the
     * calling thread.
     */
    fun preDownloadSubpackages(pageURL: String?) {
        FLog.d("PackageManager", "checkPreDownloadSubpackages $pageURL")
        if (!hasPackages()) {
            return
        }
        // The rule is looked up by page. No rule, or a rule with no packages, means nothing is
        // preloaded and nothing is reported.
        val preloadRuleItem = appConfig.getPreloadRuleItem(pageURL)
        FLog.d(
            "PackageManager",
            "checkPreDownloadSubpackages preloadRuleItem : $preloadRuleItem"
        )
        if (preloadRuleItem == null) {
            return
        }
        val packages = preloadRuleItem.packages
        FLog.d(
            "PackageManager",
            "checkPreDownloadSubpackages packages : $packages"
        )
        if (packages.isNullOrEmpty()) {
            return
        }

        val notifier = PreloadMessageHandler()
        // The requested names are announced as given, comma-separated, before any lookup or
        // network check, for example "sub1, sub2".
        notifier.notifyPreloadMessage(preloadRuleItem.packages.joinToString())

        // Names that match no package still count toward the total and are reported as failures.
        val notFoundPackages = mutableListOf<String>()
        val preDownloadPackages = mutableListOf<Package>()
        packages!!.forEach {
            val pack = findPackageByNameOrRoot(it)
            if (pack == null) {
                notFoundPackages.add(it)
            } else {
                preDownloadPackages.add(pack)
            }
        }
        FLog.d(
            "PackageManager",
            "checkPreDownloadSubpackages preDownloadPackages : $preDownloadPackages"
        )

        // For example, a "wifi" rule on a cellular connection reports a fail message with the
        // detected type, or "none" when there is none, and downloads nothing.
        if (preloadRuleItem.network == "wifi" && !NetworkUtils.isWifiConnected(activity)) {
            FLog.d("PackageManager", "checkPreDownloadSubpackages current network is not WiFi")
            notifier.notifyPreloadMessage("fail: network type does not match, '${NetworkUtils.getNetworkType(activity)
                ?: "none"}' !== 'wifi'")
            return
        }

        // The total is the requested count, so both found and not-found names must report before
        // the collector publishes.
        val packagesSize = packages.size
        val successPackages = mutableListOf<String>()
        val failPackages = mutableListOf<String>()
        val resultCollector = PackageResultCollector(
            successPackages,
            failPackages,
            packagesSize,
            packages,
            notifier
        )
        runAsync {
            PreloadDownloadAction(
                notFoundPackages,
                resultCollector,
                preDownloadPackages
            ).preloadPackages()
        }
    }

    private inner class PreloadDownloadAction(
        private val notFoundPackages: List<String>,
        private val resultCollector: PackageResultCollector,
        private val preDownloadPackages: List<Package>
    ) {
        fun preloadPackages() {
            // Not-found names are recorded first. When no package was found, the last of these
            // completes the collector at once.
            notFoundPackages.forEach {
                resultCollector.recordPackageResult(it, false)
            }
            preDownloadPackages.forEach {
                // Each found package goes through getPackage, so it takes the same cached,
                // unpacked or downloaded route as a page load. Results are keyed by package name,
                // or "" for an unnamed package.
                getPackage(it, PreloadDownloadCallback(it.name ?: ""))
            }
        }

        private inner class PreloadDownloadCallback(private val name: String) :
            FinSimpleCallback<Package>() {
            override fun onSuccess(data: Package) {
                resultCollector.recordPackageResult(name, true)
            }

            override fun onError(errorCode: Int, error: String?) {
                resultCollector.recordPackageResult(name, false)
            }
        }
    }

    /**
     * Collects per-package results and publishes them once. names holds the raw requested strings,
     * and total is their count.
     */
    private inner class PackageResultCollector(
        private val success: MutableList<String>,
        private val fail: MutableList<String>,
        private val total: Int,
        private val names: List<String>,
        private val notifier: PreloadMessageHandler
    ) {
        /**
         * Nothing is reported until results for every requested name have arrived. Successes are
         * stored by package name and mapped back to the requested names. A request of "sub/" that
         * resolves to a package named "sub_" therefore reports "sub/".
         */
        fun recordPackageResult(packName: String, isSuccess: Boolean) {
            if (isSuccess) {
                success.add(packName)
            } else {
                fail.add(packName)
            }
            // For example, with a total of 3, one success and one failure still wait, and the
            // third result publishes.
            if (success.size + fail.size < total) {
                return
            }
            val successNames = mutableListOf<String>()
            val failNames = mutableListOf<String>()
            names.forEach {
                val pack = findPackageByNameOrRoot(it)
                if (pack != null) {
                    // Success is looked up by the resolved package's name, so two requested
                    // strings that resolve to one package both report its outcome.
                    if (success.contains(pack.name)) {
                        successNames.add(it)
                    } else {
                        failNames.add(it)
                    }
                } else {
                    failNames.add(it)
                }
            }
            if (successNames.isNotEmpty()) {
                notifier.notifyPreloadMessage(successNames.joinToString() + " success")
            }
            if (failNames.isNotEmpty()) {
                notifier.notifyPreloadMessage(failNames.joinToString() + " fail")
            }
        }
    }

    private inner class PreloadMessageHandler {
        fun notifyPreloadMessage(msg: String) {
            // Results can arrive on a background thread, and the page is notified on the UI
            // thread.
            activity.runOnUiThread(PreloadNotifyRunnable(msg))
        }

        private inner class PreloadNotifyRunnable(private val msg: String) : Runnable {
            override fun run() {
                // The page side receives a JSON object with a single msg field under the
                // onPreloadSubpackages event.
                activity.subscribeHandler(
                    "onPreloadSubpackages",
                    JSONObject()
                        .put("msg", msg)
                        .toString(),
                    0, null
                )
            }
        }
    }

    /**
     * The archive is unpacked into targetDir using a password derived from pack.password and this
     * applet's appId. The empty marker file is created only on success. The unzipped-directory
     * checks in the companion look for files with the finUnZippedPackInfo prefix.
     */
    private fun unzipPackageFile(
        pack: Package,
        archiveFile: File,
        targetDir: File,
        map: Map<String, String>?,
        list: List<String>?,
        callback: FinCallback<Any?>
    ) {
        // An unnamed package reports progress with an empty name.
        val packName = pack.name ?: ""
        callback.onProgress(103, packName)
        val packageFileName = archiveFile.name
        // map renames archive entries and list excludes them. Game entry and game subpackage
        // unpacks pass null for both.
        AppUnzipper.unzip(
            archiveFile.absolutePath,
            targetDir.absolutePath,
            getZipPassword(pack.password, MD5Utils.getMD5String("miniprogram" + finAppInfo.appId)),
            map,
            list,
            object : ZipCallback {
                override fun onSuccess() {
                    FLog.d("PackageManager", "unzipFile onSuccess $packageFileName")
                    // The marker is created before 104 and onSuccess, so any caller reacting to
                    // success already sees it.
                    File(targetDir, StorageUtil.getPackageFileName(pack)).createNewFile()
                    callback.onProgress(104, packName + "&" + archiveFile.length())
                    callback.onSuccess(null)
                }

                // Every unzip failure is reported as 13005 with a fixed message. The unzipper's
                // own text is only logged, and no marker is created.
                override fun onFailure(s: String?) {
                    FLog.d("PackageManager", "unzipFile onFailure $packageFileName : $s")
                    callback.onError(
                        13005,
                        activity.getString(R.string.fin_applet_error_code_subpackage_unzip_failed)
                    )
                }
            }
        )
    }


    /**
     * Same as the single-name overload, except that blank entries in the list are not filtered
     * out.
     */
    fun onPackageLoad(packageNames: List<String>?) {
        // Entries are added as given, so duplicates and blanks end up in the same set that
        // isPackageLoaded reads.
        if (packageNames.isNullOrEmpty()) {
            return
        }
        loadedPackageJss.addAll(packageNames)
        FLog.d("PackageManager", "onPackageLoad $loadedPackageJss")
    }

    /**
     * Returned by loadModuleSubpackage. localZipSize is non-zero only when from is 1 and a local
     * zip was unpacked.
     */
    data class GameSubpackageTaskInfo(
        var from: Int, // 0:分包信息不存在, 1:本地解压, 2:下载
        var localZipSize: Int
    )

    companion object {

        /**
         * unzipAndLoadPackage renames the archive entries to these names. A null package name
         * gives a "null_" prefix.
         */
        fun Package.getAppServiceAppJsFileName(): String {
            return name + "_appservice.app.js"
        }

        fun Package.getSubPackageConfigJsonFileName(): String {
            return name + "_subPackageConfig.json"
        }

        /**
         * 目录下没有解压过的主包或独立分包时返回true
         */
        fun isUnzipDirReusable(sourceDir: File): Boolean {
            // A missing or unreadable directory has a null listing and counts as reusable.
            sourceDir.list()?.forEach {
                // For example, a listing entry with the marker prefix that also contains "__APP__"
                // or "independent" makes the directory non-reusable, while a marker mentioning
                // only "sub1" does not.
                if (it.startsWith("finUnZippedPackInfo") &&
                    (it.contains("__APP__") || it.contains("independent"))
                ) {
                    return false
                }
            }
            return true
        }

        /**
         * 目录下没有任何解压过的包时返回true
         */
        fun isUnzipDirClean(sourceDir: File): Boolean {
            // A missing or unreadable directory has a null listing and counts as clean.
            sourceDir.list()?.forEach {
                // A marker for any package at all makes the directory unclean.
                if (it.startsWith("finUnZippedPackInfo")) {
                    return false
                }
            }
            return true
        }

        /**
         * This is the config name inside every archive, and unzipAndLoadPackage renames it per
         * package.
         */
        fun getSubPackageConfigFileName(): String {
            return "__subPackageConfig.json"
        }
    }
}
