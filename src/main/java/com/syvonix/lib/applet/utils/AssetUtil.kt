/*
 * Serves applet and framework files from disk, from ftpkg zip archives or from host assets.
 * extractAssetFile writes a requested file or folder under the applet's source root, trying
 * stream-loaded packages first and falling back to assets only when there are none. The two load
 * functions answer web requests by mapping the url to an entry name with relativePath and reading
 * that entry whole with readEntry. The framework checks read the stored framework info and the
 * version-specific framework ftpkg through StorageUtil.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.util.zip.ZipFile

/**
 * Applet and framework files that are not unzipped on disk: the ones a local applet ships in the
 * host's assets, and the ones held in stream-loaded ftpkg files. An ftpkg is read as a zip archive
 * whose entries are named by their path below the applet's source root or the framework root.
 */
object AssetUtil {

    /**
     * Makes path, a file or a directory below the applet's source root (relative to it or in
     * full), present on disk and returns it. An existing one is left as it is; otherwise it is
     * taken from the applet's stream-loaded packages when it has any, else from the host's assets
     * under the same path. When neither holds it, the returned file does not exist.
     */
    @JvmStatic
    fun extractAssetFile(context: Context, path: String, appConfig: AppConfig): File {
        // Accepts either form: with source root "R", both "R/pages/a.js" and "pages/a.js" become
        // "pages/a.js".
        val relativePath = path.removePrefix(appConfig.getMiniAppSourcePath(context)).removePrefix("/")
        val target = File(appConfig.getMiniAppSourcePath(context), relativePath)
        // An existing file or folder is returned as it is, without checking its contents.
        if (target.exists()) {
            return target
        }
        val archives = getMiniAppArchives(context, appConfig)
        // When any stream package exists, the host's assets are never consulted. Archives are
        // tried in order and the first one holding the path wins.
        if (archives.isNotEmpty()) {
            for (archive in archives) {
                if (extractEntries(archive, relativePath, target)) break
            }
        } else {
            copyAssets(context, relativePath, target)
        }
        // Callers must check exists(), since nothing was written when no source held the path.
        return target
    }

    /**
     * True when the framework's ftpkg or the host's assets hold path, e.g. "/script/console.js".
     */
    @JvmStatic
    fun existInUpdateAndAssets(finAppInfo: FinAppInfo, context: Context, path: String): Boolean {
        // The framework ftpkg is checked first; this reads the whole entry just to learn that it
        // exists.
        if (readStreamFile(context, finAppInfo, path) != null) {
            return true
        }
        return try {
            // Asset paths carry no leading slash; opening and then closing the asset is the
            // existence probe.
            context.assets.open(path.removePrefix("/")).close()
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * True when the applet's framework was delivered as an ftpkg, as the stored framework info
     * of its version says.
     */
    @JvmStatic
    fun isStreamLoadFramework(finAppInfo: FinAppInfo, context: Context): Boolean {
        val infoFile = StorageUtil.getFrameworkInfoFile(context, finAppInfo.finStoreConfig.storeName)
        if (!infoFile.exists()) {
            return false
        }
        // Unreadable text, bad JSON or an empty file (null from Gson) all count as not
        // stream-loaded.
        val frameworkInfo = try {
            gSon.fromJson(infoFile.readText(), FrameworkInfo::class.java)
        } catch (e: Exception) {
            null
        } ?: return false
        // The framework counts as stream-loaded only when the stored info is for this exact
        // framework version and names an ftpkg url.
        return frameworkInfo.version == finAppInfo.frameworkVersion && !frameworkInfo.ftpkgUrl.isNullOrEmpty()
    }

    /**
     * The bytes of path, e.g. "script/game-frame.html", in the applet's framework ftpkg; null when
     * there is no such file or entry.
     */
    @JvmStatic
    fun readStreamFile(context: Context, finAppInfo: FinAppInfo, path: String): ByteArray? {
        val streamFile = StorageUtil.getStreamFrameworkFile(
            context,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion
        )
        // Entry names have no leading slash, so "/script/a.js" is looked up as "script/a.js".
        return readEntry(streamFile, path.removePrefix("/"))
    }

    /**
     * Answers a request for a file below the framework dir from the framework's ftpkg; null lets
     * the web view load it as usual.
     */
    @JvmStatic
    fun loadStreamFrameworkResource(context: Context, url: String, appConfig: AppConfig): WebResourceResponse? {
        // A url outside the framework dir, or one naming the dir itself, gives null before any
        // archive is opened.
        val relativePath = relativePath(url, appConfig.getFrameworkDir(context).absolutePath) ?: return null
        val bytes = readEntry(appConfig.getStreamLoadFrameworkFile(context), relativePath) ?: return null
        return response(relativePath, bytes)
    }

    /**
     * Answers a request for a file below the applet's source root from its stream-loaded
     * packages; null lets the web view load it as usual.
     */
    @JvmStatic
    fun loadMiniAppResource(context: Context, url: String, appConfig: AppConfig): WebResourceResponse? {
        val relativePath = relativePath(url, appConfig.getMiniAppSourcePath(context)) ?: return null
        // The whole-applet package is read first, then each subpackage; the first archive holding
        // the entry answers.
        for (archive in getMiniAppArchives(context, appConfig)) {
            val bytes = readEntry(archive, relativePath) ?: continue
            return response(relativePath, bytes)
        }
        return null
    }

    /**
     * The part of url after root, without a leading "/", query or fragment; null when url is not
     * below root.
     */
    private fun relativePath(url: String, root: String): String? {
        val index = url.indexOf(root)
        if (index < 0) {
            return null
        }
        return url.substring(index + root.length)
            .substringBefore('?')
            .substringBefore('#')
            .removePrefix("/")
            .takeIf { it.isNotEmpty() }
    }

    /**
     * The MIME type is guessed from the file name and may be null for unknown extensions; the
     * charset is always UTF-8.
     */
    private fun response(path: String, bytes: ByteArray): WebResourceResponse {
        return WebResourceResponse(
            URLConnection.guessContentTypeFromName(path),
            "UTF-8",
            ByteArrayInputStream(bytes)
        )
    }

    /**
     * The applet's stream-loaded packages that exist: the whole-applet one, then each package's.
     */
    private fun getMiniAppArchives(context: Context, appConfig: AppConfig): List<File> {
        val storeName = appConfig.finAppletStoreName
        val archives = ArrayList<File>()
        // The whole-applet package is looked up under the fixed version string "0.0.0", unlike
        // subpackages, which use the framework version.
        val appletFile = StorageUtil.getStreamPackageFile(context, storeName, "0.0.0", appConfig.appId)
        if (appletFile.isFile) {
            archives.add(appletFile)
        }
        // listFiles gives null for a missing dir, which adds nothing. Only files ending in .ftpkg
        // are kept, in the order listFiles returns them.
        StorageUtil.getStreamSubpackagesDir(context, storeName, appConfig.frameworkVersion, appConfig.appId)
            .listFiles { file -> file.isFile && file.name.endsWith(".ftpkg") }
            ?.let { archives.addAll(it) }
        return archives
    }

    private fun readEntry(archive: File, entryName: String): ByteArray? {
        if (!archive.isFile) {
            return null
        }
        return try {
            ZipFile(archive).use { zip ->
                val entry = zip.getEntry(entryName) ?: return null
                // Directory entries give null, so only files are served.
                if (entry.isDirectory) return null
                zip.getInputStream(entry).use { it.readBytes() }
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Writes the entry named path, or every entry below it when it is a directory, to target.
     * False when the archive holds neither.
     */
    private fun extractEntries(archive: File, path: String, target: File): Boolean {
        return try {
            ZipFile(archive).use { zip ->
                var found = false
                // The trailing slash keeps "pages/a" from matching "pages/ab.js".
                val prefix = "$path/"
                for (entry in zip.entries()) {
                    val name = entry.name
                    val dest = when {
                        name == path -> target
                        // Entries below the folder keep the rest of their path under target; for
                        // example, "pages/x/b.js" becomes target/x/b.js.
                        name.startsWith(prefix) -> File(target, name.substring(prefix.length))
                        else -> continue
                    }
                    found = true
                    if (entry.isDirectory) {
                        dest.mkdirs()
                    } else {
                        FileDigest.copyStreamToFile(zip.getInputStream(entry), dest.absolutePath)
                    }
                }
                found
            }
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Copies the asset file, or the asset directory with everything in it, to target.
     */
    private fun copyAssets(context: Context, path: String, target: File) {
        val assets = context.assets
        val children = try {
            // list gives the child names for a folder and an empty array for a plain file.
            assets.list(path)
        } catch (e: IOException) {
            null
        }
        if (children.isNullOrEmpty()) {
            try {
                FileDigest.copyStreamToFile(assets.open(path), target.absolutePath)
            } catch (e: IOException) {
                // no such asset
            }
            return
        }
        for (child in children) {
            copyAssets(context, "$path/$child", File(target, child))
        }
    }
}
