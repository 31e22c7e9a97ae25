package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.ApiModule.ApiCallback
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.camera.capture.CameraCaptureBuilder
import com.syvonix.lib.applet.camera.capture.result.PhotoResultParser
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.checkAuthorization
import com.syvonix.lib.applet.modules.ext.compressBitmapFile
import com.syvonix.lib.applet.modules.ext.currentAppId
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import com.syvonix.lib.applet.modules.ext.isSupportedUri
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.imageType
import com.syvonix.lib.applet.modules.ext.toBase64
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.utils.AssetUtil
import com.syvonix.lib.applet.utils.FileDigest
import com.syvonix.lib.applet.utils.ImageCompressor
import com.syvonix.lib.applet.utils.ImagePicker
import com.syvonix.lib.applet.utils.MediaStoreUtils
import com.syvonix.lib.applet.utils.MediaType
import com.syvonix.lib.applet.utils.NameUtils
import com.syvonix.lib.applet.utils.NetworkFileUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import java.io.File
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity serves as the context, as the launcher whose results come back through
 * onActivityResult, and as the thread target for runOnUiThread callbacks.
 */
internal class ImageModuleHandler(
    private val activity: Activity,
    private val apiListener: ApiListener
) {

    /**
     * Runs handleResult off the UI thread. With a single worker, results from successive picks are
     * processed one at a time, in the order they arrived.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val contentResolver: ContentResolver by lazy {
        activity.contentResolver
    }
    private val appContext: FinAppContext = apiListener.appContext

    /**
     * Only the camera branch of onActivityResult writes this field, and it holds the latest
     * capture.
     */
    private var selectedFile: FileInfo? = null
    /**
     * Written by chooseImage and read later by handleResult. Because it is instance state, the
     * value from the most recent chooseImage call applies when the result arrives.
     */
    private var compressWhenChooseImage: Boolean = false // 选择图片时是否需要压缩

    /**
     * Set by destroy. Only the compressImage UI-thread callbacks check it, and they return without
     * calling back once it is true.
     */
    private var destroyed = false

    /**
     * Written by chooseImage, with a default of 9. When it is above 0, handleResult keeps only
     * that many picks, and a value above 1 turns on multi-select in the album picker.
     */
    private var maxCount: Int = 0

    /**
     * Each dir provider is built from the app config on first use. The temp dir receives
     * downloads, picked-file copies, camera captures and compressed outputs.
     */
    private val usrDirProvider: AppletUsrDirProvider by lazy {
        AppletUsrDirProvider.createByAppConfig(
            activity,
            apiListener.appConfig
        )
    }
    private val tempDirProvider: AppletTempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(
            activity,
            apiListener.appConfig
        )
    }
    /**
     * Its write dir is handed to MediaViewerActivity by both preview methods.
     */
    private val storeDirProvider: AppletStoreDirProvider by lazy {
        AppletStoreDirProvider.createByAppConfig(activity, apiListener.appConfig)
    }


    /**
     * Resolves the path through appConfig.getLocalFile and returns the whole file inline as a data
     * URI. A blank path fails with no payload, and a missing file fails with an errMsg that names
     * the path.
     */
    fun getLocalImageData(param: JSONObject, callback: ICallback) {
        val path = param.optString("path")
        if (path.isNullOrBlank()) {
            callback.onFail()
            return
        }

        val file = apiListener.appConfig.getLocalFile(activity, path)
        if (!file.exists()) {
            callback.onFail(JSONObject().put("errMsg", "The picture doesn't exist, path:$path"))
            return
        }

        var imgType = path.imageType()
        if (imgType.isNullOrBlank()) {
            imgType = "*"
        }

        callback.onSuccess(
            JSONObject().put("localData", "data:image/$imgType;base64,${file.toBase64()}")
        )
    }

    /**
     * Builds a list of local absolute paths or supported URIs from "urls" and silently drops empty
     * or unresolvable entries. Network images are downloaded before the viewer starts.
     */
    fun previewImage(param: JSONObject, callback: ICallback) {
        val current = param.optString("current", "")
        val urls = param.optJSONArray("urls")
        if (urls == null || urls.length() == 0) {
            FLog.w(TAG, "urls is null")
            callback.onFail()
            return
        }
        val showMenu = param.optBoolean("showmenu", true)
        var currentIndex = 0
        val validNames = ArrayList<String>(urls.length())
        for (i in 0 until urls.length()) {
            val name = urls.optString(i)
            if (TextUtils.isEmpty(name)) {
                continue
            }
            // The index is recorded before this entry is validated, so it counts only the entries
            // kept so far. For example, with urls ["", "a", "b"] and current "b", the empty entry
            // is skipped, "a" sits at 0, and currentIndex becomes 1.
            if (name == current) {
                currentIndex = validNames.size
            }
            var filename = name
            when {
                name.startsWith("finfile://usr/") -> {
                    // 局部路径
                    filename =
                        apiListener.appConfig.getLocalFileAbsolutePath(activity, name)
                }
                name.startsWith("finfile://") -> {
                    // 局部路径
                    filename = AbsAppletDirProvider.convertFinFilePath(
                        activity,
                        apiListener.appConfig,
                        name
                    )
                }
                // The temp file name is "tmp_" plus a hash of the URL. The download result is used
                // directly in this call.
                NetworkFileUtil.isNetUrl(name) -> {
                    // 网络路径
                    val outFileName = "tmp_" + NameUtils.hash("previewImage_$name")
                    val outFile = File(tempDirProvider.getDirForWrite(), outFileName)
                    val file = NetworkFileUtil.download(
                        NetworkFileUtil.toUrl(name),
                        outFile.absolutePath
                    )
                    // When the download returns null, filename becomes null and the check after
                    // the when drops the entry.
                    filename = file?.absolutePath
                }
                // Supported URIs keep their original string as filename.
                name.isSupportedUri() -> {
                    //支持的路径
                }
                else -> {
                    // 打包路径
                    val resourceFile = apiListener.appConfig.getMiniAppResourcePath(
                        activity,
                        name
                    )
                    // Tried in this order: the file in the applet package, then, only if the app
                    // is cached, the extracted asset and then the name as a raw path, and
                    // otherwise the raw path alone. Null means the entry is dropped.
                    filename = when {
                        resourceFile.exists() -> {
                            // 处于应用包目录下
                            resourceFile.absolutePath
                        }
                        AppletCacheManager.isCached(activity.currentAppId) -> {
                            // 处于打包的资源目录下
                            var file = AssetUtil.extractAssetFile(activity, name, apiListener.appConfig)
                            if (file.exists()) {
                                file.absolutePath
                            } else {
                                file = File(name)
                                if (file.exists()) {
                                    file.absolutePath
                                } else {
                                    null
                                }
                            }
                        }
                        else -> {
                            val file = File(name)
                            if (file.exists()) {
                                file.absolutePath
                            } else {
                                null
                            }
                        }
                    }
                }
            }
            // Every branch ends at this check: an entry is kept only if it is a supported URI or
            // an existing file.
            if (filename != null && (filename.isSupportedUri() || File(filename).exists())) {
                validNames.add(filename)
            }
        }

        if (validNames.isEmpty()) {
            // Fails only when every entry was dropped. Partial resolution still opens the viewer
            // with the survivors.
            callback.onFail(apiFail("previewImage", "No medias, sources may not exist."))
            return
        }

        val data = ArrayList<MediaViewerData>()
        validNames.mapTo(data) {
            // Item type 1 is what previewMedia also uses for "image" sources.
            MediaViewerData(
                1,
                it,
                showMenu
            )
        }

        MediaViewerActivity.start(activity, data, currentIndex, null, storeDirProvider.getDirForWrite().absolutePath)
        // Success is reported as soon as the viewer activity is started, not when it closes.
        callback.onSuccess(null)
    }

    /**
     * Works like previewImage, but each source is an object with url, type and poster. Entries
     * that are not JSON objects are skipped. "current" is read as an index rather than matched
     * against a URL.
     */
    fun previewMedia(param: JSONObject, callback: ICallback) {
        val sources = param.optJSONArray("sources")
        if (sources == null) {
            callback.onFail()
            return
        }

        val length = sources.length()
        if (length < 1) {
            callback.onFail()
            return
        }

        val showMenu = param.optBoolean("showmenu", true)
        // The index is passed to the viewer as given, and the viewer receives the filtered list.
        val currentIndex = param.optInt("current")
        val data = ArrayList<MediaViewerData>()
        for (i in 0 until length) {
            val item = sources[i] as? JSONObject ?: continue
            val url = item.optString("url")
            val type = item.optString("type", "image")
            val poster = item.optString("poster")

            var resolvedUrl: String? = null
            when {
                url.startsWith("finfile://") -> {
                    // 局部路径
                    resolvedUrl = AbsAppletDirProvider.convertFinFilePath(
                        activity,
                        apiListener.appConfig,
                        url
                    )
                }
                NetworkFileUtil.isNetUrl(url) -> {
                    // 网络路径
                    val outFileName = "tmp_" + NameUtils.hash("previewMedia_$url")
                    val outFile = File(tempDirProvider.getDirForWrite(), outFileName)
                    val file = NetworkFileUtil.download(
                        NetworkFileUtil.toUrl(url),
                        outFile.absolutePath
                    )
                    resolvedUrl = file?.absolutePath.nullToEmpty()
                }
                // An empty url matches no branch, so resolvedUrl stays null and the entry is
                // dropped.
                url.isNotEmpty() -> {
                    if (url.isSupportedUri()) {
                        resolvedUrl = url
                    } else {
                        var file = apiListener.appConfig.getMiniAppResourcePath(activity, url)
                        // Extracting from the cached asset bundle needs the app config of a
                        // FinAppHomeActivity. Any other activity type skips that step and falls
                        // through to the raw-path check.
                        if (!file.exists() && AppletCacheManager.isCached(activity.currentAppId)) {
                            // 处于打包的资源目录下
                            if (activity is FinAppHomeActivity) {
                                file = AssetUtil.extractAssetFile(activity, url, activity.mAppConfig)
                            }
                        }
                        if (file.exists()) {
                            // 处于应用包目录下
                            resolvedUrl = file.absolutePath
                        } else {
                            file = File(url)
                            if (file.exists()) {
                                resolvedUrl = file.absolutePath
                            }
                        }
                    }
                }
            }
            if (resolvedUrl != null && (resolvedUrl.isSupportedUri() || File(resolvedUrl).exists())) {
                // A "type" of "image", or a missing type (which defaults to "image"), maps to 1.
                // Any other value, such as "video", maps to 2.
                val itemType = if (type == "image") {
                    1
                } else {
                    2
                }
                data.add(
                    MediaViewerData(
                        itemType,
                        resolvedUrl,
                        poster,
                        showMenu
                    )
                )
            }
        }

        if (data.isEmpty()) {
            callback.onFail(apiFail("previewMedia", "No medias, sources may not exist."))
            return
        }

        MediaViewerActivity.start(activity, data, currentIndex, null, storeDirProvider.getDirForWrite().absolutePath)
        callback.onSuccess(null)
    }

    /**
     * Any result other than RESULT_OK, including a user cancel, is reported through cancelAsFail
     * before the request code is examined.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.cancelAsFail()
            return
        }

        when (requestCode) {
            REQUEST_STORAGE -> {
                if (data == null) {
                    callback.onFail()
                    return
                }

                // A multi-select pick returns items in clipData, and a single pick returns only
                // data.data. Both become FileInfo values pairing the URI with the resolved file
                // path.
                val clipData = data.clipData
                val photos = if (clipData == null) {
                    val uri = data.data
                    val filePath = FileDigest.getFilePath(activity, uri)
                    listOf(FileInfo(data.data, filePath))
                } else {
                    (0 until clipData.itemCount).map {
                        val uri = clipData.getItemAt(it).uri
                        val filePath = FileDigest.getFilePath(activity, uri)
                        FileInfo(uri, filePath)
                    }
                }
                // Copying and compressing can be slow, so this work goes to the executor, and
                // handleResult posts the callback back to the UI thread.
                executor.execute { handleResult(photos, callback) }
            }
            REQUEST_CAMERA -> {
                // A null parse result fails the call before any file or URI is built.
                val photo = PhotoResultParser.parsePhoto(data)
                if (photo == null) {
                    callback.onFail()
                    return
                }
                val file = File(photo.path)
                // From API 24 the captured file is exposed as a content URI from
                // FileDigest.getUriForFile. Older versions use a plain file URI, and handleResult
                // opens either one through the ContentResolver.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileDigest.getUriForFile(activity, file)
                } else {
                    Uri.fromFile(file)
                }
                selectedFile = FileInfo(uri, file.absolutePath)
                executor.execute { handleResult(listOf(selectedFile), callback) }
            }
            else -> {
                callback.cancelAsFail()
            }
        }
    }

    private fun handleResult(photos: List<FileInfo?>?, callback: ICallback) {
        FLog.d(TAG, "handleResult photos: $photos")
        val tempFilePaths = JSONArray()
        val tempFiles = JSONArray()
        try {
            // For example, 12 picks with maxCount 9 keep the first 9. With maxCount 0 every pick
            // is kept.
            val list = if (maxCount > 0) photos?.take(maxCount) else photos
            list?.forEach {
                it ?: return@forEach

                val uri = it.uri
                val filePath = it.path

                // Items with no URI or path are skipped with no error, so tempFilePaths can be
                // shorter than the number of picks.
                if (uri == null || filePath.isNullOrBlank()) return@forEach

                val file = JSONObject()

                // The source extension is kept on the copy so that compressImageFile can tell png
                // from jpg by the file name.
                val fileName = "tmp_" + NameUtils.hash("chooseImage_$filePath") +
                    FileDigest.getFileExtension(filePath)
                val destFile = File(tempDirProvider.getDirForWrite(), fileName)

                val result = FileDigest.copyStream(
                    contentResolver.openInputStream(uri),
                    destFile.absolutePath
                )
                FLog.d(TAG, "handleResult copy result=$result")
                if (result) {
                    val size = destFile.length()
                    FLog.d(
                        TAG,
                        "handleResult compressWhenChooseImage : $compressWhenChooseImage"
                    )
                    // compressImageFile rewrites destFile in place and returns it, so dstFile is
                    // always the same file. The logged sizes compare it before and after
                    // compression.
                    val dstFile =
                        if (compressWhenChooseImage) compressImageFile(destFile) else destFile
                    val dstSize = dstFile.length()
                    FLog.d(
                        TAG,
                        "result: file:${destFile.absolutePath} dstFile:${dstFile.absolutePath}"
                    )
                    FLog.d(TAG, "result: size:$size dstSize:$dstSize")
                    FLog.d(
                        TAG,
                        "handleResult tempFilePaths1=$tempFilePaths destFile=$dstFile"
                    )
                    tempFilePaths.put("finfile://" + dstFile.name)
                    FLog.d(TAG, "handleResult tempFilePaths2=$tempFilePaths")
                    file.put("path", "finfile://" + dstFile.name)
                    file.put("size", FileDigest.getFileSize(dstFile.absolutePath))
                } else {
                    // The copy failed, so the caller gets the original file path instead of a temp
                    // copy.
                    tempFilePaths.put("file:$filePath")
                    file.put("path", "file:$filePath")
                    file.put("size", FileDigest.getFileSize(filePath))
                }
                tempFiles.put(file)
            }
        } catch (e: Exception) {
            FLog.e(TAG, "chooseImage assemble result exception!")
            activity.runOnUiThread { callback.onFail() }
            return
        }
        activity.runOnUiThread {
            val result = JSONObject()
            result.put("tempFilePaths", tempFilePaths)
            result.put("tempFiles", tempFiles)
            callback.onSuccess(result)
        }
    }

    /**
     * Compresses png, jpg and jpeg files back onto their own path, passing 512 * 1024 = 524288 as
     * the last argument. Other types and names with no image type are returned unchanged.
     */
    private fun compressImageFile(
        file: File
    ): File {
        val fileName = file.name
        val extension = fileName.imageType()
        if (extension.isNullOrBlank()) {
            return file
        }

        if (extension.equals("png", true)) {
            compressBitmapFile(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.PNG, 512 * 1024L)
        } else if (extension.equals("jpg", true) || extension.equals("jpeg", true)) {
            compressBitmapFile(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.JPEG, 512 * 1024L)
        }

        return file
    }

    /**
     * sourceType must be a non-empty array, or the call fails at once. This method only records
     * settings and starts a picker, a camera or a choice sheet; the images come back through
     * onActivityResult.
     */
    fun chooseImage(event: String, param: JSONObject, callback: ApiCallback) {
        val sourceType = param.optJSONArray("sourceType")
        if (sourceType == null) {
            callback.onFail()
            return
        }

        val sourceLen = sourceType.length()
        if (sourceLen < 1) {
            callback.onFail()
            return
        }

        val sizeType = param.optJSONArray("sizeType")
        // Compression is skipped only when sizeType is exactly ["original"]. Both ["original",
        // "compressed"] and a missing sizeType lead to compression.
        compressWhenChooseImage = if (sizeType == null || sizeType.length() != 1) {
            true
        } else {
            sizeType.get(0) != "original"
        }
        maxCount = param.optInt("count", 9)
        val cam = param.optString("camera", "back")

        // With one source, "album" opens the album and any other value opens the camera.
        if (sourceLen == 1) {
            val type = sourceType.optString(0)
            if ("album" == type) {
                chooseFromAlbum(event, callback)
            } else {
                chooseFromCamera(event, cam, callback)
            }
            return
        }

        val items = mutableListOf<MenuItem>()
        // Each menu item's id is its index in sourceType. Types other than "album" and "camera"
        // get no item, and the cancel item uses sourceLen as its id.
        for (i in 0 until sourceLen) {
            val type = sourceType.optString(i)
            if ("album" == type) {
                items.add(
                    BottomSheetMenuItem(
                        activity,
                        i,
                        activity.getString(R.string.fin_applet_album),
                        null
                    )
                )
            } else if ("camera" == type) {
                items.add(
                    BottomSheetMenuItem(
                        activity,
                        i,
                        activity.getString(R.string.fin_applet_camera),
                        null
                    )
                )
            }
        }
        items += BottomSheetMenuItem(
            activity,
            sourceLen,
            activity.getString(R.string.fin_applet_cancel),
            null
        )

        val uiConfig = appContext.finAppConfig.uiConfig
        val isDarkMode = ThemeModeUtil.getCurrentThemeMode(activity) == "dark"
        // The dark sheet style is used only when the UI config enables auto dark mode and the
        // current theme is "dark".
        val style = if (uiConfig?.isAutoAdaptDarkMode == true && isDarkMode) {
            R.style.FinAppletTheme_BottomSheet_Dark
        } else {
            R.style.FinAppletTheme_BottomSheet
        }
        BottomSheet.Builder(activity, style).apply {
            setMenuItems(items)
            setListener(object : BottomSheetListener {

                // Ensures only one outcome is reported: a second selection is ignored, and a
                // dismissal after a choice does not also report a cancel.
                private var handled = false

                override fun onSheetShown(bottomSheet: BottomSheet, payload: Any?) = Unit

                override fun onSheetItemSelected(
                    bottomSheet: BottomSheet,
                    menuItem: MenuItem,
                    payload: Any?
                ) {
                    if (handled) return

                    // Items are matched by their title text, so any item not titled album or
                    // camera, including cancel, reports cancelAsFail.
                    when (menuItem.title.toString()) {
                        activity.getString(R.string.fin_applet_album) -> {
                            chooseFromAlbum(event, callback)
                        }
                        activity.getString(R.string.fin_applet_camera) -> {
                            chooseFromCamera(event, cam, callback)
                        }
                        else -> {
                            callback.cancelAsFail()
                        }
                    }

                    handled = true
                }

                override fun onSheetDismissed(
                    bottomSheet: BottomSheet,
                    payload: Any?,
                    dismissEvent: Int
                ) {
                    // A dismissal with no selection, such as tapping outside the sheet, reports a
                    // cancel.
                    if (!handled) {
                        callback.cancelAsFail()
                    }
                }
            })
        }.show()
    }

    /**
     * Album results come back with REQUEST_STORAGE. The block passed to pickImages reports
     * apiFail(event) through the callback.
     */
    private fun chooseFromAlbum(event: String, callback: ApiCallback) {
        ImagePicker.pickImages(
            activity,
            maxCount > 1,
            REQUEST_STORAGE,
            null
        ) {
            callback.onFail(apiFail(event))
        }
    }

    /**
     * Checks two layers in turn: the applet scope "scope.camera" first, then the Android CAMERA
     * permission. Every outcome is reported back through authResultCallback. Only a full grant
     * launches the capture, whose result arrives in onActivityResult with REQUEST_CAMERA.
     */
    private fun chooseFromCamera(
        event: String,
        cam: String,
        callback: ApiCallback
    ) {
        val scopeManager = AppletScopeManager(activity, appContext.appId.nullToEmpty())
        val scopeRequest = ScopeRequest().apply {
            addScope("scope.camera")
        }
        scopeManager.requestScope(scopeRequest) {
            if (it) {
                activity.askForPermissions(Manifest.permission.CAMERA).onGranted {
                    scopeManager.authResultCallback("scope.camera", true)
                    val builder = CameraCaptureBuilder(activity)
                    builder.setCaptureType("IMAGE")
                    // The flag is true only when the camera parameter is "front", and "back" is
                    // the default.
                    builder.setFlag(cam == "front")
                    builder.setStoredDirPath(tempDirProvider.getDirForWrite().absolutePath)
                    builder.start(REQUEST_CAMERA)
                }.onDenied {
                    scopeManager.authResultCallback("scope.camera", false)
                    callback.unauthorized(event, it)
                }.onDisallowByApplet {
                    scopeManager.authResultCallback("scope.camera", false)
                    callback.disableAuthorized(event)
                }.go()
            } else {
                scopeManager.authResultCallback("scope.camera", false)
                callback.authDeny(event)
            }
        }
    }

    fun compressImage(param: JSONObject, callback: ICallback) {
        val src = param.optString("src")
        val appConfig = apiListener.appConfig
        var srcFile = if (src.startsWith("finfile://")) {
            AbsAppletDirProvider.convertFinFilePath(activity, appConfig, src)
        } else {
            val sourcePath = appConfig.getMiniAppSourcePath(activity)
            // For example, with src "/img/a.png" the leading slash is dropped before the relative
            // path is appended to sourcePath. A src whose canonical path falls outside sourcePath
            // fails here.
            val path = sourcePath + src.removePrefix("/")
            if (!isInsideDir(sourcePath, path)) {
                callback.onFail(JSONObject().put("errMsg", "compressImage:fail:file doesn't exist"))
                return
            }
            path
        }
        var file = File(srcFile)
        // If the file is not in the package but the app is cached, srcFile is replaced with the
        // extracted asset path. Decoding and compression then read the extracted copy.
        if (!file.exists() && AppletCacheManager.isCached(activity.currentAppId)) {
            // 处于打包的资源目录下
            if (activity is FinAppHomeActivity) {
                file = AssetUtil.extractAssetFile(activity, srcFile, activity.mAppConfig)
                srcFile = file.absolutePath
            }
        }
        if (!file.exists()) {
            callback.onFail(JSONObject().put("errMsg", "compressImage:fail:file doesn't exist"))
            return
        }

        val options = BitmapFactory.Options()
        // A bounds-only decode fills in the width, height and MIME type without loading the
        // pixels. An unreadable file leaves the width and height at 0 or below, which fails the
        // call.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(srcFile, options)

        val originalWidth = options.outWidth
        val originalHeight = options.outHeight
        if (!(originalWidth > 0 && originalHeight > 0)) {
            FLog.w(
                TAG,
                "compressImage error, image width:${originalWidth} height:${originalHeight}"
            )
            callback.fail("decode image fail")
            return
        }

        var compressWidth = originalWidth
        var compressHeight = originalHeight

        val inputWidth = param.optInt("compressedWidth").coerceAtLeast(0)
        val inputHeight = param.optInt("compressedHeight").coerceAtLeast(0)
        // Values of zero or below mean "keep". When only one side is given, the other keeps the
        // aspect ratio and is rounded up. For example, 4000x3000 with compressedWidth 800 gives
        // ceil(600.0) = 600, and 1000x333 with width 500 gives ceil(166.5) = 167.
        if (inputWidth == 0 && inputHeight == 0) {
            // 不处理
        } else if (inputWidth > 0 && inputHeight > 0) {
            compressWidth = inputWidth
            compressHeight = inputHeight
        } else if (inputWidth > 0) {
            compressWidth = inputWidth
            compressHeight = ceil(inputWidth * originalHeight / originalWidth.toFloat()).toInt()
        } else if (inputHeight > 0) {
            compressHeight = inputHeight
            compressWidth = ceil(inputHeight * originalWidth / originalHeight.toFloat()).toInt()
        }

        // The current time is part of the hashed input, so repeated calls on the same source write
        // separate files.
        val tmpFileName = "tmp_" + NameUtils.hash("compressImage_${srcFile}_${System.currentTimeMillis()}")
        val mimeType = options.outMimeType?.lowercase(Locale.getDefault())
        val compressFileName: String
        val compressFormat: Bitmap.CompressFormat
        // PNG and GIF sources are written as PNG. Every other type, or an unknown one, is written
        // as JPEG with a .jpg name.
        if (mimeType == "image/png" || mimeType == "image/gif") {
            compressFileName = "$tmpFileName.png"
            compressFormat = Bitmap.CompressFormat.PNG
        } else {
            compressFileName = "$tmpFileName.jpg"
            compressFormat = Bitmap.CompressFormat.JPEG
        }

        val dstFilePath = File(tempDirProvider.getDirForWrite(), compressFileName).absolutePath
        val tempFilePath = "finfile://$compressFileName"
        val quality = param.optInt("quality", 80)

        // The callback goes back to the UI thread and is dropped if destroy ran in the meantime.
        runAsync {
            var result =
                ImageCompressor.compress(
                    srcFile,
                    dstFilePath,
                    compressWidth,
                    compressHeight,
                    compressFormat,
                    quality
                )
            activity.runOnUiThread {
                if (destroyed) return@runOnUiThread
                if (result) {
                    callback.onSuccess(JSONObject().put("tempFilePath", tempFilePath))
                } else if (compressWidth == originalWidth && compressHeight == originalHeight) {
                    callback.fail("decode image fail")
                } else {
                    FLog.d(TAG, "compressImage error, try original width/height compress again")
                    runAsync {
                        // The retry writes to the same dstFilePath, so tempFilePath stays valid.
                        result =
                            ImageCompressor.compress(
                                srcFile,
                                dstFilePath,
                                originalWidth,
                                originalHeight,
                                compressFormat,
                                quality
                            )
                        activity.runOnUiThread {
                            if (destroyed) return@runOnUiThread
                            if (result) {
                                callback.onSuccess(JSONObject().put("tempFilePath", tempFilePath))
                            } else {
                                callback.fail("decode image fail")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The save runs only after checkAuthorization allows it. Each outcome is reported for the
     * first scope in scopeRequest, so that list must not be empty, because first() throws on an
     * empty list.
     */
    fun saveImageToAlbum(
        event: String,
        param: JSONObject,
        scopeManager: AppletScopeManager,
        scopeRequest: ScopeRequest,
        callback: ICallback
    ) {
        // This local function is called only from the onAllow branch.
        fun saveToAlbum() {
            if (param.isNullOrEmpty()) {
                callback.onFail()
                return
            }

            val filePath = param.optString("filePath")
            if (filePath.isNullOrBlank()) {
                callback.onFail()
                return
            }

            val srcFile = apiListener.appConfig.getLocalFile(activity, filePath)
            if (srcFile == null || !srcFile.exists()) {
                callback.onFail()
                return
            }

            // The MIME type is read from a file URI, and only types starting with "image/" are
            // saved.
            val type = FileDigest.getMimeType(activity, Uri.fromFile(srcFile))
            if (type.isNullOrBlank() || !type.startsWith("image/")) {
                callback.onFail()
                return
            }

            val environment = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            val directory = File(environment, "/Camera")
            if (!directory.exists()) {
                directory.mkdirs()
            }

            // The new name is the current epoch milliseconds plus the source extension, for
            // example "<millis>.jpg".
            val newFileName = "${System.currentTimeMillis()}${FileDigest.getFileExtension(filePath)}"

            // 尝试保存到公共目录
            val resultUri = MediaStoreUtils.saveToPublicDir(
                srcFile,
                activity,
                MediaType.IMAGE,
                newFileName,
                Environment.DIRECTORY_DCIM,
                "Camera"
            )
            // Success depends only on MediaStoreUtils returning a URI. The source file is left
            // where it was.
            if (resultUri != null) {
                callback.onSuccess(null)
            } else {
                callback.onFail()
            }
        }

        activity.checkAuthorization(
            onAllow = {
                scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, true)
                saveToAlbum()
            },
            onDeny = { permissions ->
                scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
                callback.unauthorized(event, permissions)
            },
            onDisAllow = {
                scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
                callback.disableAuthorized(event)
            }
        )
    }

    /**
     * Only the pending compressImage callbacks observe this flag. The executor and any queued
     * handleResult work are not touched.
     */
    fun destroy() {
        destroyed = true
    }

    /**
     * Comparing canonical paths resolves "." and ".." segments. The trailing-separator check means
     * "/a/bc" does not count as inside "/a/b". A null base becomes an empty path, and any
     * exception from canonicalization returns false.
     */
    private fun isInsideDir(baseDir: String?, path: String): Boolean {
        return try {
            val base = File(baseDir.orEmpty()).canonicalFile.path
            val target = File(path).canonicalFile.path
            target == base || target.startsWith(base + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val TAG = "ImageModuleHandler"
        /**
         * The host must route activity results with these codes to onActivityResult. It uses them
         * to tell album picks from camera captures.
         */
        private const val REQUEST_STORAGE = 1017
        private const val REQUEST_CAMERA = 1018
    }


}
