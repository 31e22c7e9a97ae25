/*
 * Tests the camera component embedded as a same-layer widget: insertion gated by the camera scope
 * and runtime permission, code scanning from preview frames, updateCamera commands, and release
 * when the widget is removed. It also tests the barcode decoder on its own. Setting
 * QbSdk.coreVersion to 1 before AppletRun is built makes pages use the X5 engine, and noX5 puts it
 * back after each test. Two fake cameras are registered. insert embeds a camera tag whose answers
 * come back as page events named by EmbeddedManager.getEventName.
 */
package com.syvonix.lib.applet.page.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.api.callBridge
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.page.embedded.EmbeddedManager
import com.syvonix.lib.applet.scan.BarcodeDecoder
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.X5WebViewExtension
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CameraTest {

    /**
     * Runs before run is built, as Kotlin runs init blocks and property initialisers in
     * declaration order.
     */
    init {
        QbSdk.coreVersion = 1
    }

    private val run = AppletRun()
    private val page = run.activity.finAppletContainer.getCurrentPage()!!.pageCore

    init {
        val cameras = shadowOf(run.app.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager)
        // Back camera 0 zooms to 2 and front camera 1 to 4, so a front insert reports maxZoom 4.
        cameras.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 2f))
        cameras.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 4f))
    }

    private fun characteristics(facing: Int, maxZoom: Float) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(it).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom)
    }

    private fun pageJs(): String {
        // Idles first so answers posted to the main thread are evaluated before reading.
        run.idle()
        return shadowOf(page.pageWebView).lastEvaluatedJavascript.orEmpty()
    }

    @After
    fun noX5() {
        QbSdk.coreVersion = 0
    }

    /** The page's JS sends updateCamera [params] through its bridge; the answer goes to [callbackId]. */
    private fun updateCamera(params: String, callbackId: String): String {
        page.pageWebView.callBridge("invoke", "updateCamera", params, callbackId)
        return pageJs()
    }

    private fun scope(status: AppletScopeBean.Status) =
        AppletScopeManager(run.app, "app1").updateAppletScope(AppletScopeBean("scope.camera", status))

    /** The page shows a camera tag, which the X5 engine lays out. */
    private fun insert(cameraId: String, mode: String = "normal"): X5WebViewExtension.EmbeddedWidget {
        // webviewId 7 is the id that later updateCamera calls must name.
        val data = """{"cameraId":"$cameraId","webviewId":7,"devicePosition":"front","mode":"$mode"}"""
        return X5WebViewExtension.of(page.pageWebView).embed("camera", mapOf("data" to data), Rect(0, 0, 100, 120))!!
    }

    @Test
    fun frontCameraOpensScansCodesTakesUpdatesAndStopsWithTheWidget() {
        scope(AppletScopeBean.Status.ALLOW)
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA)
        val client = insert("c1", "scanCode")
        val js = pageJs()
        assertTrue(js, js.contains("'${EmbeddedManager.getEventName("c1")}',{\"errMsg\":\"insertCamera:ok\",\"maxZoom\":4"))

        val qr = QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 120, 120)
        // One luminance byte per pixel, row by row: i % 120 is the column and i / 120 the row,
        // with dark modules 0 and light ones -1.
        val frame = ByteArray(120 * 120) { i -> if (qr[i % 120, i / 120]) 0 else -1 }
        val scanner = CameraManager.getInstance(run.activity).getCurrentCamera()!!
        // Feeds the frame straight to the open camera, skipping real capture.
        scanner.onPreviewFrame(frame, 120, 120)
        assertTrue(pageJs().contains("""'onCameraScanCode',{"result":"hello","scanType":"QR_CODE""""))

        assertTrue(updateCamera("""{"webviewId":7,"cname":"flash","data":"torch"}""", "9").endsWith("""invokeCallbackHandler(9,{"errMsg":"updateCamera:ok"})"""))
        assertTrue(scanner.isTorchOn())
        updateCamera("""{"webviewId":7,"cname":"updateTCCamera","hide":true}""", "10")
        assertTrue(scanner.isPaused())
        // After hiding paused the camera, this flash update and the devicePosition update answer
        // fail, yet the stored params for view 7 already say back.
        assertTrue(updateCamera("""{"webviewId":7,"cname":"flash","data":"off"}""", "11").endsWith("""invokeCallbackHandler(11,{"errMsg":"updateCamera:fail"})"""))
        assertTrue(updateCamera("""{"webviewId":7,"cname":"devicePosition","data":"back"}""", "12").endsWith("""invokeCallbackHandler(12,{"errMsg":"updateCamera:fail"})"""))
        assertEquals("back", CameraManager.getInstance(run.activity).getParams(7)!!.getString("devicePosition"))

        // Removing the widget releases the camera and sends the destroy event; an update for view
        // 8 then fails.
        client.remove()
        assertFalse(CameraManager.getInstance(run.activity).hasCamera())
        assertTrue(pageJs().contains("'onTongcengWidgetDestroy_"))
        assertTrue(updateCamera("""{"webviewId":8,"cname":"flash"}""", "13").endsWith("""invokeCallbackHandler(13,{"errMsg":"updateCamera:fail"})"""))
    }

    @Test
    fun cameraFailsOnADeniedScopeOrPermission() {
        scope(AppletScopeBean.Status.DISALLOW)
        // A denied scope fails at once with auth deny.
        insert("c2")
        assertTrue(pageJs().endsWith("""'${EmbeddedManager.getEventName("c2")}',{"errMsg":"insertCamera:fail auth deny"})"""))

        scope(AppletScopeBean.Status.ALLOW)
        insert("c3")
        run.idle()
        val request = shadowOf(run.activity).lastRequestedPermission
        // Denying the system request answers unauthorized and opens no camera.
        run.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(pageJs().endsWith("""'${EmbeddedManager.getEventName("c3")}',{"errMsg":"insertCamera:fail unauthorized"})"""))
        assertFalse(CameraManager.getInstance(run.activity).hasCamera())
    }

    @Test
    fun aSecondRectBeforeTheFirstAskAsksOnce() {
        // A rect change while the first permission request is pending must not ask again, so only
        // one dialog is shown.
        insert("c4").client.onRectChanged(Rect(0, 0, 100, 130))
        run.idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun decoderFindsOnlyTheFormatsItWasMadeFor() {
        val qr = QRCodeWriter().encode("x1", BarcodeFormat.QR_CODE, 80, 80)
        // ARGB pixels: -0x1000000 is opaque black and -1 is white.
        val argb = IntArray(80 * 80) { i -> if (qr[i % 80, i / 80]) -0x1000000 else -1 }
        assertEquals("x1", BarcodeDecoder().decode(80, 80, argb)!!.text)
        // A decoder limited to barcodes misses the QR code, and a blank white image decodes to
        // nothing.
        assertNull(BarcodeDecoder(barcode = true, qrcode = false).decode(80, 80, argb))
        assertNull(BarcodeDecoder().decode(80, 80, IntArray(80 * 80) { -1 }))
    }
}
