/*
 * Computes every path used for frameworks and applets. Each path is built from the one above it:
 * the files dir, the store name, then a framework version and an app id, so changing a parent
 * moves everything beneath it. Most getters only name files and create nothing;
 * getFrameworkVersionDir, the stream framework getters built on it, and saveUnzipInfo do create
 * directories. Finished steps are shown by files: a marker in the framework dir, one marker per
 * unzipped package, and JSON records read back through readInfo.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * Where the library keeps frameworks and applets, all under the app's files dir:
 *
 * ```
 * finapplet/<store>/framework/archives/                 downloaded framework zips
 * finapplet/<store>/framework/frameworkInfo.json        info of the latest framework
 * finapplet/<store>/framework/<version>/                unzipped framework, its marker, its ftpkg
 * finapplet/<store>/applet/<appId>/                     the applet's private files
 * finapplet/<store>/app/<version>/<appId>/              the applet for one framework version:
 *     <appId>.zip                                       a local applet's archive
 *     source/                                           unzipped sources, package markers, record
 *     packages/                                         package zips
 *     stream/applet.ftpkg, stream/subpackages/          stream-loaded packages and their records
 * ```
 *
 * A blank framework version counts as "0.0.0" everywhere.
 */
object StorageUtil {

    private const val ROOT_DIR = "finapplet"
    private const val FRAMEWORK_DIR = "framework"
    private const val FRAMEWORK_ARCHIVES_DIR = "archives"
    private const val FRAMEWORK_INFO_FILE = "frameworkInfo.json"
    private const val FRAMEWORK_STREAM_FILE = "framework.ftpkg"
    /**
     * Added to a final file's path, so a download is written beside its target under another name.
     */
    private const val DOWNLOADING_SUFFIX = ".downloading"
    /**
     * Exposed by getUnzipSuccessFileName so that whatever writes the marker uses the same name
     * isFrameworkUnzipped checks.
     */
    private const val UNZIP_SUCCESS_FILE = "finUnzipSuccess"
    private const val APPLET_DIR = "applet"
    private const val APPLET_BY_VERSION_DIR = "app"
    private const val SOURCE_DIR = "source"
    private const val PACKAGES_DIR = "packages"
    private const val STREAM_DIR = "stream"
    private const val STREAM_APPLET_FILE = "applet.ftpkg"
    private const val STREAM_SUBPACKAGES_DIR = "subpackages"
    private const val UNZIP_INFO_FILE = "finAppUnzippedInfo.json"
    /**
     * Joined to the package name by an underscore in getPackageFileName.
     */
    private const val PACKAGE_MARKER_PREFIX = "finUnZippedPackInfo"

    /**
     * Maps null, "" and whitespace-only versions to "0.0.0" and uses all others unchanged, so "
     * 1.0" and "1.0" name different directories.
     */
    private fun versionName(version: String?): String =
        if (version.isNullOrBlank()) "0.0.0" else version

    fun getStorageDir(context: Context): String {
        // Absolute and under the app's private files dir, as "<filesDir>/finapplet"; nothing is
        // created.
        return File(context.filesDir, ROOT_DIR).absolutePath
    }

    private fun getStoreDir(context: Context, storeName: String): File {
        return File(getStorageDir(context), storeName)
    }

    private fun getFrameworkRootDir(context: Context, storeName: String): File {
        // Shared parent of the archives, the framework info file and every framework version
        // directory.
        return File(getStoreDir(context, storeName), FRAMEWORK_DIR)
    }

    /**
     * Holds the downloaded framework archives only, named "framework-<version>-<sequence>.zip".
     */
    fun getFrameworkArchivesPath(context: Context, storeName: String): String {
        return File(getFrameworkRootDir(context, storeName), FRAMEWORK_ARCHIVES_DIR).absolutePath
    }

    /**
     * The framework of one version; created here, because the markers are written straight into
     * it.
     */
    fun getFrameworkVersionDir(context: Context, storeName: String, frameworkVersion: String?): File {
        // Names the directory through frameworkVersionDir and creates it, with any missing
        // parents, when it is not there yet.
        val dir = frameworkVersionDir(context, storeName, frameworkVersion)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    private fun frameworkVersionDir(context: Context, storeName: String, frameworkVersion: String?): File {
        // Creates nothing, so isFrameworkUnzipped can check a version without leaving an empty
        // directory behind; version null gives ".../framework/0.0.0".
        return File(getFrameworkRootDir(context, storeName), versionName(frameworkVersion))
    }

    fun getUnzipSuccessFileName(): String {
        return UNZIP_SUCCESS_FILE
    }

    /**
     * True once the framework of that version was unzipped, or its ftpkg stored, to the end: only
     * then is the marker written.
     */
    fun isFrameworkUnzipped(context: Context, storeName: String, frameworkVersion: String?): Boolean {
        // Only the marker counts: files present in the directory without it still mean not
        // unzipped.
        return File(frameworkVersionDir(context, storeName, frameworkVersion), UNZIP_SUCCESS_FILE).exists()
    }

    fun getFrameworkInfoPath(context: Context, storeName: String): String {
        return getFrameworkInfoFile(context, storeName).absolutePath
    }

    fun getFrameworkInfoFile(context: Context, storeName: String): File {
        // One file per store, not per version, sitting beside the version directories.
        return File(getFrameworkRootDir(context, storeName), FRAMEWORK_INFO_FILE)
    }

    fun getStreamFrameworkFile(context: Context, storeName: String, frameworkVersion: String?): File {
        // Goes through the creating getter, so the version directory exists before the file is
        // opened for writing.
        return File(getFrameworkVersionDir(context, storeName, frameworkVersion), FRAMEWORK_STREAM_FILE)
    }

    /**
     * The ftpkg framework while it is written; renamed to getStreamFrameworkFile once verified.
     */
    fun getStreamFrameworkDownloadingFile(
        context: Context,
        storeName: String,
        frameworkVersion: String?
    ): File {
        // For example ".../framework/1.0.0/framework.ftpkg.downloading", in the same directory as
        // the final file, so the rename stays within one directory.
        return File(getStreamFrameworkFile(context, storeName, frameworkVersion).path + DOWNLOADING_SUFFIX)
    }

    /**
     * The applet's private files (usr, temp, store), kept across framework versions.
     */
    fun getAppletDir(context: Context, storeName: String, appId: String?): File {
        // Unlike getAppletDirByVersion, the path has no framework version. A null or empty appId
        // adds no segment, which gives the applet folder itself.
        return File(File(getStoreDir(context, storeName), APPLET_DIR), appId.orEmpty())
    }

    fun getAppletDirByVersion(
        context: Context,
        storeName: String,
        frameworkVersion: String?,
        appId: String?
    ): File {
        // For example, store "s", version null and appId "a" give
        // "<filesDir>/finapplet/s/app/0.0.0/a".
        val versionDir = File(File(getStoreDir(context, storeName), APPLET_BY_VERSION_DIR), versionName(frameworkVersion))
        return File(versionDir, appId.orEmpty())
    }

    private fun getAppletDirByVersion(context: Context, finAppInfo: FinAppInfo): File {
        // Takes the store, version and app id from finAppInfo, so this overload and the string one
        // agree for the same applet.
        return getAppletDirByVersion(
            context,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId
        )
    }

    /**
     * The applet's directory for its framework version, with a trailing separator.
     */
    fun getMiniAppRootDir(context: Context, finAppInfo: FinAppInfo): String {
        // The trailing separator lets callers append a file name by plain string joining, as in
        // ".../app/1.0.0/a/" + name.
        return getAppletDirByVersion(context, finAppInfo).absolutePath + File.separator
    }

    /**
     * The applet's unzipped sources: a single archive and every package are unzipped here.
     */
    fun getMiniAppSourceDir(
        context: Context,
        storeName: String,
        frameworkVersion: String?,
        appId: String?
    ): File {
        // Both the package markers isPackageLocal checks and the unzip record live here.
        return File(getAppletDirByVersion(context, storeName, frameworkVersion, appId), SOURCE_DIR)
    }

    /**
     * Lies in the sources, so that deleting them also drops the record.
     */
    private fun getUnzipInfoFile(
        context: Context,
        storeName: String,
        frameworkVersion: String?,
        appId: String?
    ): File {
        return File(getMiniAppSourceDir(context, storeName, frameworkVersion, appId), UNZIP_INFO_FILE)
    }

    fun getUnzipInfo(
        context: Context,
        storeName: String,
        frameworkVersion: String?,
        appId: String?
    ): FinAppUnzippedInfo? {
        // Reads the record that saveUnzipInfo wrote for the same store, version and app id.
        return readInfo(getUnzipInfoFile(context, storeName, frameworkVersion, appId))
    }

    fun saveUnzipInfo(
        context: Context,
        storeName: String,
        frameworkVersion: String?,
        appId: String?,
        unzipInfo: FinAppUnzippedInfo
    ) {
        val file = getUnzipInfoFile(context, storeName, frameworkVersion, appId)
        // The sources directory may not exist before the first save, so its parents are made
        // first.
        file.parentFile?.mkdirs()
        // Replaces any earlier record with the whole object as JSON text in UTF-8.
        file.writeText(gSon.toJson(unzipInfo))
    }

    /**
     * A missing or unreadable record counts as none.
     */
    private fun readInfo(file: File): FinAppUnzippedInfo? {
        // Checked first, so a missing file gives null without going through the exception path.
        if (!file.exists()) {
            return null
        }
        return try {
            gSon.fromJson(file.readText(), FinAppUnzippedInfo::class.java)
        } catch (e: Exception) {
            // Covers unreadable files and malformed JSON alike.
            null
        }
    }

    /**
     * The directory of the applet's package zips.
     */
    fun getUnzipDir(context: Context, finAppInfo: FinAppInfo): File {
        // For example ".../app/1.0.0/a/packages": the zips are kept apart from the unzipped
        // sources in "source".
        return File(getAppletDirByVersion(context, finAppInfo), PACKAGES_DIR)
    }

    /**
     * The package's zip: its filename when given, else "<name>.zip".
     */
    fun getPackageFile(context: Context, finAppInfo: FinAppInfo, pack: Package): File {
        // A null or blank filename falls back to the package name, so name "sub" gives "sub.zip".
        val fileName = if (pack.filename.isNullOrBlank()) pack.name + ".zip" else pack.filename
        return File(getUnzipDir(context, finAppInfo), fileName)
    }

    /**
     * The marker left in the sources once a package is unzipped, e.g. "finUnZippedPackInfo___APP__"
     * or "finUnZippedPackInfo_sub_independent".
     */
    fun getPackageFileName(pack: Package): String {
        // Only a true independent adds the suffix; null and false both give
        // "finUnZippedPackInfo_sub" for name "sub".
        val independent = if (pack.independent == true) "_independent" else ""
        return "${PACKAGE_MARKER_PREFIX}_${pack.name}$independent"
    }

    fun isPackageLocal(context: Context, finAppInfo: FinAppInfo, pack: Package): Boolean {
        val sourceDir = getMiniAppSourceDir(
            context,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId
        )
        // Only the marker counts, so a zip that was downloaded to packages but not yet unzipped
        // leaves the package not local.
        return File(sourceDir, getPackageFileName(pack)).exists()
    }

    /**
     * Exists only once something was stream-loaded for the applet.
     */
    fun getStreamLoadedDir(
        context: Context,
        storeName: String,
        frameworkVersion: String?,
        appId: String?
    ): File {
        // Sits beside source and packages in the applet's version directory.
        return File(getAppletDirByVersion(context, storeName, frameworkVersion, appId), STREAM_DIR)
    }

    /**
     * The whole applet as one ftpkg.
     */
    fun getStreamPackageFile(
        context: Context,
        storeName: String,
        frameworkVersion: String?,
        appId: String?
    ): File {
        // For example ".../app/1.0.0/a/stream/applet.ftpkg".
        return File(getStreamLoadedDir(context, storeName, frameworkVersion, appId), STREAM_APPLET_FILE)
    }

    internal fun getStreamSubpackagesDir(
        context: Context,
        storeName: String,
        frameworkVersion: String?,
        appId: String?
    ): File {
        // Holds each package's ftpkg, its .downloading copy and its JSON record side by side.
        return File(getStreamLoadedDir(context, storeName, frameworkVersion, appId), STREAM_SUBPACKAGES_DIR)
    }

    /**
     * A package's stored ftpkg.
     */
    fun getPackageStorageFile(
        context: Context,
        storeName: String,
        frameworkVersion: String?,
        appId: String?,
        packageName: String?
    ): File {
        // Named "<packageName>.ftpkg"; a null packageName gives ".ftpkg".
        return File(
            getStreamSubpackagesDir(context, storeName, frameworkVersion, appId),
            "${packageName.orEmpty()}.ftpkg"
        )
    }

    /**
     * A package's ftpkg as downloaded, before its hash is checked and it replaces the stored one.
     */
    fun getPackageDownloadFile(
        context: Context,
        storeName: String,
        frameworkVersion: String?,
        appId: String?,
        packageName: String?
    ): File {
        // For example "sub.ftpkg.downloading" beside "sub.ftpkg", so a partly written download
        // never has the stored file's name.
        return File(getPackageStorageFile(context, storeName, frameworkVersion, appId, packageName).path + DOWNLOADING_SUFFIX)
    }

    /**
     * The record of a stream-loaded package, or null when there is none.
     */
    fun getStreamLoadedInfo(
        context: Context,
        storeName: String,
        frameworkVersion: String?,
        packageName: String,
        appId: String?
    ): FinAppUnzippedInfo? {
        // The record is "<packageName>.json" in the subpackages directory. Here packageName comes
        // before appId, unlike in the other stream getters.
        return readInfo(File(getStreamSubpackagesDir(context, storeName, frameworkVersion, appId), "$packageName.json"))
    }

    /**
     * Native libraries are the ones installed with the app.
     */
    fun getLibraryPath(context: Context, soName: String): String {
        // Names the file inside the app's installed native library directory; whether the file
        // exists is not checked.
        return File(context.applicationInfo.nativeLibraryDir, soName).absolutePath
    }
}
