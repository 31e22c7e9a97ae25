/*
 * Builds one JSONObject per decoded code, adding a rect object of four numbers only when an area
 * is known.
 */
package com.syvonix.lib.applet.api.device

import android.graphics.RectF
import org.json.JSONObject

/**
 * A decoded code as the page gets it: its text, its format, its raw data when known, and where it
 * was found in the frame.
 */
object ScanResultJson {

    fun toJson(result: String, scanType: String, rawData: String?, rect: RectF?): JSONObject {
        // org.json removes a key that is put with null, so a null rawData leaves rawData out of
        // the object.
        val json = JSONObject().put("result", result).put("scanType", scanType).put("rawData", rawData)
        // The rect's floats are widened to double to reach the put overload that takes a double.
        if (rect != null) {
            json.put(
                "rect",
                JSONObject().put("left", rect.left.toDouble()).put("top", rect.top.toDouble())
                    .put("right", rect.right.toDouble()).put("bottom", rect.bottom.toDouble())
            )
        }
        return json
    }
}
