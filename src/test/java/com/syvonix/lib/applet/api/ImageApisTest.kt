package com.syvonix.lib.applet.api

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageApisTest {

    private fun AppletRun.tempFile(name: String, width: Int = 4, height: Int = 2): File =
        File(AppletTempDirProvider.createByAppConfig(app, activity.mAppConfig).getDirForWrite(), name).apply {
            outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

    private fun AppletRun.path(finFile: String) = AbsAppletDirProvider.convertFinFilePath(app, activity.mAppConfig, finFile)

    /**
     * Holds the lastJs seen by start, and answer waits until lastJs differs from it. Each answer
     * must therefore follow its own start on the same instance.
     */
    private var before = ""

    /** Calls [event], which answers later, and then [answer] awaits its answer. */
    private fun AppletRun.start(event: String, params: String) {
        // Taken before the call, so any script produced after it counts as this event's answer.
        before = lastJs
        // A null return means the event gave no synchronous answer, and answer collects it
        // afterwards.
        assertEquals(null, call(event, params))
    }

    private fun AppletRun.answer(): JSONObject {
        // Waits at most five seconds. Each turn idles the main looper and then sleeps 20 ms so
        // background work has time to post its result.
        val end = System.currentTimeMillis() + 5000
        while (lastJs == before && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        // For a script shaped like handler(id,{...}), dropping everything up to the first comma
        // and the trailing parenthesis leaves the JSON object. If the deadline passes, the old
        // script is parsed, so a missing answer shows up as a wrong or unparsable result.
        return JSONObject(lastJs.substringAfter(",").removeSuffix(")"))
    }

    private fun AppletRun.answerScope(allow: Boolean) {
        // Clicks allow or deny on the newest AlertDialog, which is the scope prompt, then idles so
        // the decision is handled before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(if (allow) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given
     * string, returning null when none matches.
     */
    private fun View.row(text: String): View? = when {
        this is TextView && this.text == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).row(text) }
        else -> null
    }

    /**
     * Throws if the latest dialog has no window or no matching row, which fails the test at once.
     */
    private fun sheetRow(text: String) = ShadowDialog.getLatestDialog().window!!.decorView.row(text)!!

    @Test
    fun chooseImageFromAlbumThroughTheSheetCopiesThePickToTemp() {
        val run = AppletRun()
        val picked = run.tempFile("picked.png")
        // With two source types the event first shows a choice sheet instead of opening a picker
        // directly.
        run.start("chooseImage", """{"sourceType":["album","camera"],"count":1}""")
        sheetRow("Choose from album").performClick()
        val pick = shadowOf(run.activity).nextStartedActivityForResult
        // The album choice launches ACTION_GET_CONTENT with request code 1017.
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, 1017), listOf(pick.intent.action, pick.requestCode))
        shadowOf(run.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val answer = run.answer()
        val path = answer.getJSONArray("tempFilePaths").getString(0)
        // The copy is named tmp_ followed by word characters, and it keeps the .png extension.
        assertTrue(path, path.matches(Regex("finfile://tmp_\\w+\\.png")))
        // Both the reported size and the copied file equal the original's byte length, so the pick
        // is copied whole.
        assertEquals(picked.length(), answer.getJSONArray("tempFiles").getJSONObject(0).getLong("size"))
        assertEquals(picked.length(), File(run.path(path)).length())
    }

    @Test
    fun chooseImageFromCameraStartsTheCaptureAfterScopeAndPermission() {
        val run = AppletRun()
        // CAMERA is granted up front, so only the scope prompt stands between the call and the
        // capture.
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA)
        run.start("chooseImage", """{"sourceType":["camera"]}""")
        run.answerScope(true)
        val capture = shadowOf(run.activity).nextStartedActivityForResult
        // The capture goes to EasyCameraActivity with request code 1018.
        assertEquals(listOf(EasyCameraActivity::class.java.name, 1018), listOf(capture.intent.component!!.className, capture.requestCode))
        // Runs the camera activity with the intent the applet sent, and it in turn launches the
        // system capture.
        val controller = Robolectric.buildActivity(EasyCameraActivity::class.java, capture.intent).setup()
        val camera = controller.get()
        val system = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, system.intent.action)
        // The system camera's answer carries an 8×6 thumbnail in the data extra.
        shadowOf(camera).receiveResult(system.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)))
        // Hands the camera activity's own result back to the applet activity, chaining the two
        // results by hand.
        shadowOf(run.activity).receiveResult(capture.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        controller.destroy()
        val path = run.answer().getJSONArray("tempFilePaths").getString(0)
        // A width of 8 shows the thumbnail itself was saved as the temp file.
        assertEquals(8, BitmapFactory.decodeFile(run.path(path)).width)
    }

    @Test
    fun chooseImageAnswersCancelForTheSheetAndAPickerLeftAndTheCameraPermissionAndScopeRefusals() {
        val run = AppletRun()
        run.start("chooseImage", """{"sourceType":["album","camera"]}""")
        sheetRow("Cancel").performClick()
        assertEquals("cancel", run.answer().getString("errMsg"))
        run.start("chooseImage", """{"sourceType":["album"]}""")
        val pick = shadowOf(run.activity).nextStartedActivityForResult
        // A cancelled picker result with no data answers cancel, just like the sheet's Cancel row.
        shadowOf(run.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertEquals("cancel", run.answer().getString("errMsg"))
        run.start("chooseImage", """{"sourceType":["camera"]}""")
        // CAMERA is not granted in this test, so after the scope is allowed the activity requests
        // the permission.
        run.answerScope(true)
        val asked = shadowOf(run.activity).lastRequestedPermission
        // Denying the runtime permission answers fail unauthorized, which is distinct from a scope
        // refusal.
        run.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("chooseImage:fail unauthorized", run.answer().getString("errMsg"))
        // After the denial, a new camera request answers synchronously with auth deny and shows no
        // prompt.
        assertEquals("""{"errMsg":"chooseImage:fail auth deny"}""", run.call("chooseImage", """{"sourceType":["camera"]}"""))
    }

    @Test
    fun previewImageShowsTheFinfileNetworkAndPackageImagesThatExist() {
        val run = AppletRun()
        run.tempFile("tmp_a.png")
        // A one-byte package file under the mini app source path, reachable as img/b.png.
        File(run.activity.mAppConfig.getMiniAppSourcePath(run.app), "img/b.png").apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(1))
        // Local server on a free port that answers every path with the single byte 2.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 1); ex.responseBody.use { it.write(2) } }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/c.png"
        // img/none.png does not exist and is dropped, while the finfile, network and package
        // entries remain in order.
        assertEquals("""{"errMsg":"previewImage:ok"}""", run.call("previewImage", """{"urls":["img/none.png","finfile://tmp_a.png","$url","img/b.png"],"current":"img/b.png"}"""))
        // Stopping the server here is fine because the network image was already fetched when the
        // call returned, as its one-byte local copy shows.
        server.stop(0)
        val viewer = shadowOf(run.activity).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, viewer.component!!.className)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = viewer.getSerializableExtra("data") as ArrayList<MediaViewerData>
        // The network item's url is a local file of one byte, and the package item's url resolves
        // to a file named b.png.
        assertEquals(listOf(run.path("finfile://tmp_a.png"), 1L, "b.png"), listOf(items[0].url, File(items[1].url).length(), File(items[2].url).name))
        // current is the fourth url, but after img/none.png is dropped it sits at index 2.
        assertEquals(2, viewer.getIntExtra("index", 0))
        // When no source exists the event fails instead of opening an empty viewer.
        assertEquals("""{"errMsg":"previewImage:fail No medias, sources may not exist."}""", run.call("previewImage", """{"urls":["img/none.png"]}"""))
    }

    @Test
    fun previewMediaTakesVideosWithTheirPosters() {
        val run = AppletRun()
        run.tempFile("tmp_v.mp4")
        // The second source, none.png, is missing and is left out.
        assertEquals("""{"errMsg":"previewMedia:ok"}""", run.call("previewMedia", """{"sources":[{"url":"finfile://tmp_v.mp4","type":"video","poster":"p.png"},{"url":"none.png"}],"current":0}"""))
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = shadowOf(run.activity).nextStartedActivity.getSerializableExtra("data") as ArrayList<MediaViewerData>
        // Only the existing video remains, with its path resolved and its poster passed through
        // unchanged.
        assertEquals(listOf(MediaViewerData(2, run.path("finfile://tmp_v.mp4"), "p.png", true)), items)
    }

    @Test
    fun compressImageScalesToTheAskedWidthKeepingTheRatio() {
        val run = AppletRun()
        run.tempFile("tmp_big.png", 40, 20)
        val path = run.call("compressImage", """{"src":"finfile://tmp_big.png","compressedWidth":10}""", 5000)!!.let { JSONObject(it).getString("tempFilePath") }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(run.path(path), bounds)
        // Scaling 40×20 to width 10 keeps the 2:1 ratio, which gives a height of 5, and the format
        // stays PNG.
        assertEquals(listOf(10, 5, "image/png"), listOf(bounds.outWidth, bounds.outHeight, bounds.outMimeType))
        // A relative path that climbs out with .. is answered as a missing file.
        assertEquals("""{"errMsg":"compressImage:fail:file doesn't exist"}""", run.call("compressImage", """{"src":"../../x.png"}"""))
    }

    @Test
    fun compressImageTakesAPackageImageFromTheStreamLoadedPackage() {
        val run = AppletRun()
        // Builds a zip at the stream package location for app1 that holds img/p.png, a copy of a
        // default 4×2 temp PNG.
        ZipOutputStream(StorageUtil.getStreamPackageFile(run.app, "demo", "0.0.0", "app1").apply { parentFile!!.mkdirs() }.outputStream()).use {
            it.putNextEntry(ZipEntry("img/p.png"))
            run.tempFile("tmp_p.png").inputStream().use { png -> png.copyTo(it) }
        }
        // The cache flag is set through a static call, so it is reset in finally to keep a failed
        // assertion from leaking it into later tests.
        AppletCacheManager.setCached("app1", true)
        try {
            val answer = JSONObject(run.call("compressImage", """{"src":"img/p.png"}""", 5000)!!)
            // Width 4 shows the image came out of the zip entry.
            assertEquals(4, BitmapFactory.decodeFile(run.path(answer.getString("tempFilePath"))).width)
        } finally {
            AppletCacheManager.setCached("app1", false)
        }
    }

    @Test
    fun saveImageToPhotosAlbumNeedsTheScopeAndEntersTheImageInTheMediaStore() {
        val run = AppletRun()
        run.tempFile("tmp_s.png")
        run.start("saveImageToPhotosAlbum", """{"filePath":"finfile://tmp_s.png"}""")
        // Denying the scope answers auth deny.
        run.answerScope(false)
        assertEquals("saveImageToPhotosAlbum:fail auth deny", run.answer().getString("errMsg"))
        // Clears the stored scope decisions so the next call shows the prompt again instead of
        // reusing the denial.
        run.activity.getSharedPreferences("fin_applet_scope", 0).edit().clear().commit()
        run.start("saveImageToPhotosAlbum", """{"filePath":"finfile://tmp_s.png"}""")
        run.answerScope(true)
        assertEquals("saveImageToPhotosAlbum:ok", run.answer().getString("errMsg"))
        // Exactly one insert reaches the content resolver. It targets external images under
        // DCIM/Camera with the PNG MIME type.
        val insert = shadowOf(run.app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals(listOf("DCIM/Camera", "image/png"), listOf(insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH), insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE)))
    }
}
