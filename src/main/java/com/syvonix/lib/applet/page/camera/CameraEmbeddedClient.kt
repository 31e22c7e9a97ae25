/*
 * Shows a camera preview inside an embedded webview widget, backed by a CameraScanner that uses
 * this object as its CameraPreview for surface and size. Starting needs both a surface and a
 * non-empty rect, which may arrive in either order. Then the applet camera scope and the Android
 * CAMERA permission must be granted. Outcomes reach the page as events named after the camera id.
 * Once started, the scanner is registered with the shared CameraManager and rect size changes
 * refresh the preview. Page close and open pause and resume it, and onDestroy stops it and
 * unregisters it.
 */
package com.syvonix.lib.applet.page.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.Surface
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera.CameraPreview
import com.syvonix.lib.applet.camera.realistic.CameraScanner
import com.syvonix.lib.applet.scan.CodeScanner
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.toActivity
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.page.PageNavigationListener
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.embedded.AbsEmbeddedWidgetClient
import com.syvonix.lib.applet.page.embedded.EmbeddedManager
import com.syvonix.lib.applet.utils.AppHandler
import com.syvonix.lib.applet.utils.PhysicalSize
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

class CameraEmbeddedClient(
        pageCore: PageView,
        params: Map<String, String>,
        widget: IEmbeddedWidget
) : AbsEmbeddedWidgetClient(pageCore, params, widget), CameraPreview {

    /**
     * Set in onSurfaceCreated. getSurface force-unwraps it, so the scanner is only opened after
     * requestCameraPermission has seen a surface.
     */
    private var surface: Surface? = null

    /**
     * cameraStarted turns true once startCamera has called open. permissionRequested limits the
     * permission flow to one run per client, even when later rects or surfaces arrive.
     */
    private var cameraStarted = false
    private var permissionRequested = false

    private val camera: CameraScanner by lazy {
        getCameraScanner()
    }

    /**
     * The scanner view carries the camera id, webview id and page core id as tags.
     */
    private fun getCameraScanner(): CameraScanner {
        return CameraScanner(getContext(), this).apply {
            setTag(R.id.fin_applet_camera_id, cameraParams.cameraId)
            setTag(R.id.fin_applet_camera_webview_id, cameraParams.webviewId)
            setTag(R.id.fin_applet_camera_page_core_id, pageCore.pageCoreId)
        }
    }

    /**
     * Parsed lazily by CameraParamsProvider from the JSON in params["data"] on first access.
     */
    private val cameraParams: CameraParams by lazy(CameraParamsProvider(params))

    /**
     * currentRect is the pixel size reported through getSize. newRect is scratch space for each
     * incoming rect after pixel conversion.
     */
    private val currentRect = Rect()
    private val newRect = Rect()

    private val cameraManager by lazy {
        CameraManager.getInstance(getContext().toActivity<FinAppHomeActivity>())
    }

    private val appConfig: AppConfig
        get() = getContext().toActivity<FinAppHomeActivity>().mAppConfig

    /**
     * Touching camera here creates the scanner lazily, even if startCamera never ran.
     */
    private val onPageCoreDisplayListener by lazy {
        object : PageNavigationListener {
            override fun onPageClose(closeType: String) {
                super.onPageClose(closeType)
                camera.pause()
            }

            override fun onPageOpen(openType: String) {
                super.onPageOpen(openType)
                if (camera.isPaused()) {
                    camera.resume()
                }
            }
        }
    }

    private fun getContext(): Context {
        return pageCore.context
    }

    /**
     * The scanner is stopped and removed from CameraManager only when startCamera ran, because
     * that is where it was added.
     */
    override fun onDestroy() {
        super.onDestroy()
        pageCore.removeListener(onPageCoreDisplayListener)
        if (cameraStarted) {
            camera.stop()
            cameraManager.removeCamera(camera)
        }
    }

    /**
     * Registered at construction and removed again in onDestroy.
     */
    init {
        pageCore.addListener(onPageCoreDisplayListener)
    }

    /**
     * Used as the lazy initializer for cameraParams, so the JSON is parsed once.
     */
    class CameraParamsProvider(private val params: Map<String, String>) : Function0<CameraParams> {
        override fun invoke(): CameraParams {
            return gSon.fromJson(params.get("data"), CameraParams::class.java)
        }

    }

    /**
     * Before start, every rect is accepted and may begin the permission flow. After start, only a
     * change in width or height counts. For example, moving from (0,0,100,200) to (10,10,110,210)
     * keeps 100x200 and does not refresh the preview.
     */
    override fun onRectChanged(rect: Rect?) {
        super.onRectChanged(rect)
        rect?.let {
            newRect.set(
                NumberUtils.toPx(rect.left, getContext()),
                NumberUtils.toPx(rect.top, getContext()),
                NumberUtils.toPx(rect.right, getContext()),
                NumberUtils.toPx(rect.bottom, getContext())
            )
            if (cameraStarted) {
                if (newRect.width() != currentRect.width() || newRect.height() != currentRect.height()) {
                    currentRect.set(newRect)
                    if (camera.isOpened()) {
                        camera.refreshPreview()
                    }
                }
            } else {
                currentRect.set(newRect)
                requestCameraPermission()
            }
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        // A null surface is ignored, so the permission flow waits for a real one.
        surface?.let {
            this.surface = it
            requestCameraPermission()
        }
    }

    private fun requestCameraPermission() {
        // These two guards let rect and surface arrive in either order; whichever arrives second
        // starts the flow.
        if (surface == null) return
        if (currentRect.isEmpty) return

        if (permissionRequested) return
        // Set before the async post, so a second call made before it runs cannot queue another
        // request.
        permissionRequested = true

        // If the scope is granted, the Android CAMERA permission is checked, and only granting it
        // calls startCamera. Each denial path reports to the scope manager and sends an
        // insertCamera:fail event with its own message.
        AppHandler.getMainHandler().post {
            val appletScopeManager = AppletScopeManager(getContext(), appConfig.appId)
            val scopeRequest = ScopeRequest()
            scopeRequest.addScope("scope.camera")
            appletScopeManager.requestScope(scopeRequest) {
                if (it) {
                    (this.getContext() as Activity).checkPermissions(
                            arrayOf(Manifest.permission.CAMERA),
                            {
                                appletScopeManager.authResultCallback(
                                        "scope.camera", true)
                                startCamera()
                            },
                            onDenied = {
                                appletScopeManager.authResultCallback(
                                        "scope.camera", false)
                                pageCore.subscribeWebViewEvent(
                                        EmbeddedManager.getEventName(cameraParams.cameraId),
                                        JSONObject().put(
                                                "errMsg",
                                                "insertCamera:fail unauthorized").toString())
                            },
                            onDisableAuthorized = {

                                appletScopeManager.authResultCallback(
                                        Manifest.permission.CAMERA, false)
                                pageCore.subscribeWebViewEvent(
                                        EmbeddedManager.getEventName(cameraParams.cameraId),
                                        JSONObject().put(
                                                "errMsg",
                                                "insertCamera:fail unauthorized disableauthorized").toString())
                            }
                    )
                } else {
                    appletScopeManager.authResultCallback("scope.camera", false)
                    pageCore.subscribeWebViewEvent(
                            EmbeddedManager.getEventName(cameraParams.cameraId),
                            JSONObject().put("errMsg", "insertCamera:fail auth deny").toString())
                }
            }
        }
    }

    private fun startCamera() {
        // Any position other than front, null included, uses the first id.
        val devicePosition = if (cameraParams.devicePosition != "front") {
            camera.getCameraIds().first
        } else {
            camera.getCameraIds().second
        }

        // A missing mode, flash or frame size falls back to normal, auto or medium.
        val cameraStatus = CodeScanner.CameraStatus(
                resolution = cameraParams.resolutionCompat,
                mode = cameraParams.mode ?: "normal",
                flashMode = cameraParams.flash ?: "auto",
                frameSize = cameraParams.frameSize ?: "medium")
        // Added before open, so the manager already holds the camera when the status callback
        // queries it.
        cameraManager.addCamera(camera)

        camera.open(devicePosition, cameraStatus, object : CodeScanner.StatusListener {
            // On each status report the page gets insertCamera:ok with maxZoom. A
            // CameraScanHandler is attached in scan-code mode. Then the insert-time hide flag is
            // applied, pausing the current camera when it is hidden.
            override fun onStatusChanged(status: CodeScanner.CameraStatus) {
                pageCore.subscribeWebViewEvent(
                        EmbeddedManager.getEventName(cameraParams.cameraId),
                        JSONObject().put(
                                "errMsg", "insertCamera:ok").put("maxZoom", status.getZoom()).toString())
                if (status.isScanCode()) {
                    camera.setScanHandler(CameraScanHandler(pageCore))
                }
                cameraManager.setCameraHidden(cameraParams.webviewId, cameraParams.hide)
                if (cameraParams.hide) {
                    cameraManager.getCurrentCamera()?.pause()
                }
            }
        })
        // Set as soon as open is called, without waiting for the status callback.
        cameraStarted = true
    }

    /**
     * Reports the last accepted rect, already converted to pixels.
     */
    override fun getSize(): PhysicalSize {
        return PhysicalSize(currentRect.width(), currentRect.height())
    }

    override fun getSurface(): Surface {
        return surface!!
    }

    /**
     * The scanner's view id as a string.
     */
    override val viewId: String
        get() = camera.getViewId().toString()
}
