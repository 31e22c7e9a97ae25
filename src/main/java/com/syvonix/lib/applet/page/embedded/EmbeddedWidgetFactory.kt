/*
 * Registers the page's view with the X5 engine for the tags in TAGS. For each tag the engine
 * meets, it returns a client bound to the page, the tag's attributes and the engine's widget.
 * Video and video-controller clients come from the page's video clients manager, while camera,
 * map, live-pusher and canvas tags get their own client classes. Any tag not listed gets null.
 */
package com.syvonix.lib.applet.page.embedded

import android.view.View
import com.syvonix.lib.applet.canvas.surface.SurfaceWidgetClient as CanvasWidgetClient
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.camera.CameraEmbeddedClient
import com.syvonix.lib.applet.page.embedded.video.LivePusherEmbeddedClient
import com.syvonix.lib.applet.page.map.MapViewPage
import com.syvonix.lib.applet.page.map.SimpleMapPage
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory
import com.tencent.smtt.sdk.X5WebViewExtension

/**
 * Makes a page's same-layer widget clients, by tag, with the tag's attributes, as the X5 engine
 * lays the tags out.
 */
internal class EmbeddedWidgetFactory(private val pageCore: PageView) : IEmbeddedWidgetClientFactory {

    /** The X5 engine drawing [view] asks this factory for the clients of its tags. */
    fun register(view: View) = X5WebViewExtension.of(view).registerEmbeddedWidget(TAGS, this)

    override fun createWidgetClient(tagName: String, attributes: Map<String, String>, widget: IEmbeddedWidget): IEmbeddedWidgetClient? {
        val embeddedManager = pageCore.embeddedManager
        return when (tagName) {
            "video" -> {
                // A video with a player id first inserts that id into the page's video player
                // container, before its client is made; without the attribute nothing is inserted.
                attributes["video-player-id"]?.let { pageCore.videoPlayerContainer.insert(it) }
                embeddedManager.getVideoClientsManager().createVideoPlayerClient(pageCore, attributes, widget)
            }
            "video-controller" -> embeddedManager.getVideoClientsManager().createVideoControllerClient(embeddedManager, pageCore, attributes, widget)
            "camera" -> CameraEmbeddedClient(pageCore, attributes, widget)
            // A map with the host map to insert is drawn from the host's view; without one, the
            // host draws on the surface it finds under the map's key.
            "map" -> if (attributes.containsKey("map")) MapViewPage(pageCore, attributes, widget) else SimpleMapPage(pageCore, attributes, widget)
            "live-pusher" -> LivePusherEmbeddedClient(pageCore, attributes, widget)
            "canvas" -> CanvasWidgetClient(pageCore, attributes, widget)
            else -> null
        }
    }

    companion object {
        /**
         * register passes these names, and createWidgetClient has a branch for each one. A name
         * added here without a branch returns null.
         */
        val TAGS = arrayOf("video", "video-controller", "camera", "map", "live-pusher", "canvas")
    }
}
