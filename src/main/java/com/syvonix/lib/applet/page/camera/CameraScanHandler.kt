/*
 * Turns each decoded barcode into a JSON event and posts it to the page's web view on the main
 * thread, with a box spanned by the result points.
 */
package com.syvonix.lib.applet.page.camera

import android.graphics.RectF
import com.syvonix.lib.applet.api.device.ScanResultJson
import com.syvonix.lib.applet.scan.CodeScanner
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.utils.AppHandler
import com.google.zxing.Result

class CameraScanHandler(private val pageCore: PageView) : CodeScanner.ScanResultListener {

    override fun onResult(result: Result) {
        // The point with the largest x+y sum is taken as bottom-right and the smallest as
        // top-left, so points (10,20), (50,60), (10,60) give the box (10,20)-(50,60); an empty
        // points array throws here.
        val bottomRightPoint = result.resultPoints.maxByOrNull { p -> p.x + p.y }!!
        val topLeftPoint = result.resultPoints.minByOrNull { p -> p.x + p.y }!!
        val type = result.barcodeFormat.name
        val json = ScanResultJson.toJson(
            result.text, type, null, RectF(
                topLeftPoint.x, topLeftPoint.y, bottomRightPoint.x, bottomRightPoint.y
            )
        )
        json.put("type", type)

        AppHandler.mainHandler.post {
            pageCore.subscribeWebViewEvent("onCameraScanCode", json.toString())
        }
    }
}
