package com.syvonix.lib.applet.modules.report.model

import android.content.Context

/**
 * What an event's report carries beyond the applet's identity: the scene the applet was opened
 * from and how many shares led to it.
 */
data class ExtDataEventInfo(
    val scene: String? = null,
    val share_depth: Int? = null
) {
    companion object {

        fun createExtShareInfo(context: Context, scene: String, shareDepth: Int) = ExtDataEventInfo(scene, shareDepth)
    }
}
