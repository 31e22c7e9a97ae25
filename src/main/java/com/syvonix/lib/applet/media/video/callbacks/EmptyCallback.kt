/*
 * Implements both callback methods as empty bodies, so any result reported through it is
 * discarded.
 */
package com.syvonix.lib.applet.media.video.callbacks

import com.syvonix.lib.applet.interfaces.INativeView

internal class EmptyCallback : INativeView.ICallback {
    override fun onFail(data: Map<String, Any>) {

    }

    override fun onSuccess(data: Map<String, Any>) {

    }
}
