/*
 * Passes the page's map calls through to EventHelper.dispatch by event name. It hands the result,
 * which may be null, straight to the optional callback on the calling thread.
 */
package com.syvonix.lib.applet.page.map

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.sdk.event.helper.EventHelper

/**
 * Holds the host's map views under the page, each tagged with its map id; the page's map calls go
 * to the host's handlers by name.
 */
class MapLayout(context: Context) : FrameLayout(context) {

    fun callHandler(event: String, params: String?, callback: ((Any?) -> Unit)?) {
        val result = EventHelper.dispatch(event, params)
        callback?.invoke(result)
    }
}
