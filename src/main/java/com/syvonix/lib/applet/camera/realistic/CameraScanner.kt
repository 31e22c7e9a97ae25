/*
 * Drives one camera2 device for a page. start opens the device; its open callback builds a capture
 * session on the preview surface, adding an ImageReader when a decoder or preview callback is set;
 * the configured session then starts a repeating preview request. started and paused decide
 * whether an opened device is kept, and close tears down the session, device and reader together.
 * Camera callbacks and frames are delivered on a main-looper handler.
 */
package com.syvonix.lib.applet.camera.realistic

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View
import com.syvonix.lib.applet.camera.CameraPreview
import com.syvonix.lib.applet.camera.CameraSource
import com.syvonix.lib.applet.scan.CodeScanner
import com.syvonix.lib.applet.scan.DecoderFactory
import java.io.File

/**
 * A device camera shown on a CameraPreview's surface through camera2. In scan-code mode each
 * preview frame's luminance goes to the decoder, which hands a found code to the result listener.
 */
@SuppressLint("ViewConstructor", "MissingPermission")
class CameraScanner(context: Context, private val preview: CameraPreview) : View(context), CodeScanner<Int> {

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Camera, session and image callbacks all arrive here, so they run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Generated once per instance; getViewId returns this value, not the View's own id.
     */
    private val scannerViewId = generateViewId()

    /**
     * -1 means no camera is chosen yet, and openDevice does nothing until open or switchCamera
     * sets one.
     */
    private var cameraId = -1
    private var status = CodeScanner.CameraStatus()
    private var statusListener: CodeScanner.StatusListener? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    /**
     * started holds from start until stop, and paused from pause until resume; a device is opened
     * and kept only when started and not paused.
     */
    private var started = false
    private var paused = false

    /**
     * createSession adds the ImageReader only if one of these two is set. Setting them after the
     * session exists therefore needs refreshPreview before frames arrive.
     */
    private var decoder: CodeScanner.PreviewCallback? = null
    private var previewCallback: CodeScanner.PreviewCallback? = null
    private var resultListener: CodeScanner.ScanResultListener? = null
    /**
     * Only held and handed back by decodeFileAsync; nothing decodes it here.
     */
    private var file: File? = null

    /** The ids of the back and the front camera; 0 and 1 when the device does not tell. */
    fun getCameraIds(): Pair<Int, Int> {
        // These fallbacks hold when no camera reports that facing; with several, the last one in
        // cameraIdList wins.
        var back = 0
        var front = 1
        for (id in cameraManager.cameraIdList) {
            when (cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)) {
                // Camera ids are parsed as Int, so a non-numeric id throws NumberFormatException.
                CameraCharacteristics.LENS_FACING_BACK -> back = id.toInt()
                CameraCharacteristics.LENS_FACING_FRONT -> front = id.toInt()
            }
        }
        return back to front
    }

    fun open(id: Int, status: CodeScanner.CameraStatus, listener: CodeScanner.StatusListener) {
        cameraId = id
        this.status = status
        statusListener = listener
        // After the id, status and listener are stored, start clears paused and opens the device.
        start()
    }

    fun switchCamera(id: Int) {
        // The same id does nothing. Otherwise the current device closes, and the new id opens now
        // only if started and not paused; a paused scanner opens it on resume.
        if (id == cameraId) return
        close()
        cameraId = id
        if (started && !paused) openDevice()
    }

    fun isOpened(): Boolean = device != null

    fun refreshPreview() {
        // Rebuilds only the session and keeps the device; does nothing when no device is held.
        device ?: return
        session?.close()
        session = null
        createSession()
    }

    fun setScanHandler(listener: CodeScanner.ScanResultListener) {
        setResultListener(listener)
        // The listener is set before the decoder, and any earlier decoder is replaced.
        setDecoder(ScanDecoder())
    }

    override fun start() {
        started = true
        // start also clears paused, so a paused scanner restarts on start.
        paused = false
        openDevice()
    }

    override fun stop() {
        // Clearing started makes a pending onOpened close its device instead of keeping it.
        started = false
        close()
    }

    override fun isReady(): Boolean = session != null

    override fun isStarted(): Boolean = started

    override fun pause() {
        paused = true
        close()
    }

    override fun resume() {
        // Acts only after pause. It reopens only while started, so resume after stop just clears
        // paused.
        if (!paused) return
        paused = false
        if (started) openDevice()
    }

    override fun isPaused(): Boolean = paused

    override fun isTorchOn(): Boolean = status.flashMode == "torch"

    override fun isAutoFocus(): Boolean = true

    /**
     * The ratio goes through the status's zoom index and back, so the result is whatever
     * CameraStatus maps that index to.
     */
    override fun toZoomRatio(ratio: Float): Float = CodeScanner.CameraStatus.indexToZoom(status.toZoomIndex(ratio))

    override fun getViewId(): Int = scannerViewId

    /**
     * Queries the camera service again on each call.
     */
    override fun getSource(): CameraSource.Ids<Int> = getCameraIds().let { CameraSource.Ids(it.first, it.second) }

    override fun getStatus(): CodeScanner.CameraStatus = status

    /** Sets the flash mode. */
    override fun setPrompt(prompt: String) {
        status.flashMode = prompt
        // The new mode takes effect by replacing the repeating request. With no device or session
        // it stays in status and is applied by the next repeatPreview.
        repeatPreview()
    }

    /** Sets the frame size. */
    override fun setPath(path: String) {
        status.frameSize = path
        // Rebuilds the session, so createSession reads the status again when it sizes the reader.
        refreshPreview()
    }

    override fun setFile(file: File) {
        this.file = file
    }

    override fun setDecoder(decoder: CodeScanner.PreviewCallback) {
        this.decoder = decoder
    }

    override fun setPreviewCallback(callback: CodeScanner.PreviewCallback) {
        previewCallback = callback
    }

    override fun setResultListener(listener: CodeScanner.ScanResultListener) {
        resultListener = listener
    }

    override fun decodeFileAsync(callback: CodeScanner.ResultCallback<File>) {
        // Hands back the stored file undecoded; without one the call fails with
        // IllegalStateException.
        val file = file ?: return callback.onError(IllegalStateException("no file"))
        callback.onSuccess(file)
    }

    override fun decodeBitmapAsync(callback: CodeScanner.ResultCallback<Bitmap>) {
        callback.onError(UnsupportedOperationException("no bitmap"))
    }

    private fun openDevice() {
        // Skips when no camera id is set or a device is already held.
        if (cameraId < 0 || device != null) return
        cameraManager.openCamera(cameraId.toString(), object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // The scanner may have been stopped or paused while opening; the new device is
                // then closed at once instead of kept.
                if (!started || paused) return camera.close()
                device = camera
                createSession()
            }

            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
                // Only the device it holds is cleared, so a late callback from an older device
                // leaves a newer one in place.
                if (device == camera) device = null
            }

            override fun onError(camera: CameraDevice, error: Int) {
                // An error is handled like a disconnect: the device is closed and dropped.
                onDisconnected(camera)
            }
        }, handler)
    }

    private fun createSession() {
        val camera = device ?: return
        // The preview surface is always the first target; the reader's surface, if any, comes
        // second.
        val targets = mutableListOf(preview.getSurface())
        if (decoder != null || previewCallback != null) {
            val size = status.getPreviewSize(context)
            // Holds two images. The listener takes only the latest, so when decoding lags, older
            // frames are dropped instead of queued.
            val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            reader.setOnImageAvailableListener({ r ->
                val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                // Only plane 0, the Y (luminance) plane of YUV_420_888, is copied; ScanDecoder
                // reads it as one byte per pixel.
                val plane = image.planes[0].buffer
                val data = ByteArray(plane.remaining()).also { plane.get(it) }
                onPreviewFrame(data, image.width, image.height)
                // Closing the image frees its slot in the reader; without this the two slots fill
                // and no more frames arrive.
                image.close()
            }, handler)
            imageReader = reader
            targets.add(reader.surface)
        }
        @Suppress("DEPRECATION")
        camera.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(captureSession: CameraCaptureSession) {
                session = captureSession
                // The zoom level comes from the max digital zoom. Example: a max of 4.0 gives 4 *
                // 10 - 1 = 39; a camera without the key counts as 1.0, giving 9.
                val maxZoom = cameraManager.getCameraCharacteristics(cameraId.toString())
                    .get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
                status.setZoomLevel((maxZoom * 10 - 1).toInt())
                // The preview starts only once the session is configured, and the listener then
                // gets the updated status.
                repeatPreview()
                statusListener?.onStatusChanged(status)
            }

            override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                // A failed configuration leaves session null, so isReady stays false.
                captureSession.close()
            }
        }, handler)
    }

    private fun repeatPreview() {
        val camera = device ?: return
        val session = session ?: return
        // Each call builds a fresh request from the current flash mode and replaces the repeating
        // one.
        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(preview.getSurface())
            imageReader?.let { addTarget(it.surface) }
            // "torch" and "off" set FLASH_MODE, while "on" and any other value set the
            // auto-exposure mode, so an unknown mode means auto flash.
            when (status.flashMode) {
                "torch" -> set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                "on" -> set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
                "off" -> set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                else -> set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
            }
        }
        session.setRepeatingRequest(request.build(), null, handler)
    }

    /** A preview frame's luminance, [width] by [height], goes to the decoder and the preview callback. */
    internal fun onPreviewFrame(data: ByteArray, width: Int, height: Int) {
        // The preview callback sees each frame before the decoder.
        previewCallback?.onPreviewFrame(this, data, width, height)
        decoder?.onPreviewFrame(this, data, width, height)
    }

    private fun close() {
        // The session closes before its device and the reader goes last; all three are nulled, so
        // isOpened and isReady then return false.
        session?.close()
        session = null
        device?.close()
        device = null
        imageReader?.close()
        imageReader = null
    }

    /** Decodes barcodes and QR codes in a frame and hands a found one to the result listener. */
    private inner class ScanDecoder : CodeScanner.PreviewCallback {
        /**
         * One decoder instance serves every frame of this scanner.
         */
        private val barcodeDecoder = DecoderFactory()

        override fun onPreviewFrame(scanner: CodeScanner<*>, data: ByteArray, width: Int, height: Int) {
            // Each luminance byte becomes an opaque grey pixel; for example, byte 0x80 gives
            // 0xFF808080. data must hold at least width * height bytes.
            val argb = IntArray(width * height) { i -> (data[i].toInt() and 0xff) * 0x010101 or -0x1000000 }
            // When no code is found, the listener is not called, so frames without a code pass
            // silently.
            barcodeDecoder.decode(width, height, argb)?.let { resultListener?.onResult(it) }
        }
    }
}
