package com.syvonix.lib.applet.page.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.view.Surface
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.page.embedded.EmbeddedManager
import com.syvonix.lib.applet.scan.BarcodeDecoder
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraTest {

    private val run = AppletRun()
    private val page = run.activity.finAppletContainer.getCurrentPage()!!.pageCore
    private val widget = object : IEmbeddedWidget {}

    init {
        val cameras = shadowOf(run.app.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager)
        cameras.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 2f))
        cameras.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 4f))
    }

    private fun characteristics(facing: Int, maxZoom: Float) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(it).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom)
    }

    private fun pageJs(): String {
        run.idle()
        return shadowOf(page.pageWebView).lastEvaluatedJavascript.orEmpty()
    }

    private fun scope(status: AppletScopeBean.Status) =
        AppletScopeManager(run.app, "app1").updateAppletScope(AppletScopeBean("scope.camera", status))

    private fun insert(cameraId: String, mode: String = "normal"): CameraEmbeddedClient {
        val data = """{"cameraId":"$cameraId","webviewId":7,"devicePosition":"front","mode":"$mode"}"""
        return CameraEmbeddedClient(page, mapOf("data" to data), widget).apply {
            onSurfaceCreated(Surface(SurfaceTexture(0)))
            onRectChanged(Rect(0, 0, 100, 120))
        }
    }

    @Test
    fun frontCameraOpensScansCodesTakesUpdatesAndStopsWithTheWidget() {
        scope(AppletScopeBean.Status.ALLOW)
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA)
        val client = insert("c1", "scanCode")
        val js = pageJs()
        assertTrue(js, js.contains("'${EmbeddedManager.getEventName("c1")}',{\"errMsg\":\"insertCamera:ok\",\"maxZoom\":4"))

        val qr = QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 120, 120)
        val frame = ByteArray(120 * 120) { i -> if (qr[i % 120, i / 120]) 0 else -1 }
        val scanner = CameraManager.getInstance(run.activity).getCurrentCamera()!!
        scanner.onPreviewFrame(frame, 120, 120)
        assertTrue(pageJs().contains("""'onCameraScanCode',{"result":"hello","scanType":"QR_CODE""""))

        val commands = CameraCommandHandler(page)
        assertTrue(commands.handleCommand("""{"webviewId":7,"cname":"flash","data":"torch"}""", "9"))
        assertTrue(pageJs().endsWith("""invokeCallbackHandler(9,{"errMsg":"updateCamera:ok"})"""))
        assertTrue(scanner.isTorchOn())
        assertTrue(commands.handleCommand("""{"webviewId":7,"cname":"updateTCCamera","hide":true}""", null))
        assertTrue(scanner.isPaused())
        assertTrue(commands.handleCommand("""{"webviewId":7,"cname":"flash","data":"off"}""", "10"))
        assertTrue(pageJs().endsWith("""invokeCallbackHandler(10,{"errMsg":"updateCamera:fail"})"""))
        assertFalse(commands.handleCommand("""{"webviewId":7,"cname":"devicePosition","data":"back"}""", "11"))
        assertEquals("back", CameraManager.getInstance(run.activity).getParams(7)!!.getString("devicePosition"))
        assertFalse(commands.handleCommand("""{"webviewId":7,"cname":"zoom"}""", "12"))

        client.onDestroy()
        assertFalse(CameraManager.getInstance(run.activity).hasCamera())
        assertFalse(commands.handleCommand("""{"webviewId":8,"cname":"flash"}""", "13"))
    }

    @Test
    fun cameraFailsOnADeniedScopeOrPermission() {
        scope(AppletScopeBean.Status.DISALLOW)
        insert("c2")
        assertTrue(pageJs().endsWith("""'${EmbeddedManager.getEventName("c2")}',{"errMsg":"insertCamera:fail auth deny"})"""))

        scope(AppletScopeBean.Status.ALLOW)
        insert("c3")
        run.idle()
        val request = shadowOf(run.activity).lastRequestedPermission
        run.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(pageJs().endsWith("""'${EmbeddedManager.getEventName("c3")}',{"errMsg":"insertCamera:fail unauthorized"})"""))
        assertFalse(CameraManager.getInstance(run.activity).hasCamera())
    }

    @Test
    fun decoderFindsOnlyTheFormatsItWasMadeFor() {
        val qr = QRCodeWriter().encode("x1", BarcodeFormat.QR_CODE, 80, 80)
        val argb = IntArray(80 * 80) { i -> if (qr[i % 80, i / 80]) -0x1000000 else -1 }
        assertEquals("x1", BarcodeDecoder().decode(80, 80, argb)!!.text)
        assertNull(BarcodeDecoder(barcode = true, qrcode = false).decode(80, 80, argb))
        assertNull(BarcodeDecoder().decode(80, 80, IntArray(80 * 80) { -1 }))
    }
}
