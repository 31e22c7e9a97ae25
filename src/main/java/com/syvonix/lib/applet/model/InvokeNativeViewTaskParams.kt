package com.syvonix.lib.applet.model

/**
 * A task the page runs on the native component [nativeViewId]: its name and data.
 */
data class InvokeNativeViewTaskParams(
    val nativeViewId: String? = null,
    val eventName: String? = null,
    val data: Map<String, Any>? = null
)
