// Stand-in for the X5 web engine's IEmbeddedWidgetClientFactory: what a page registers with the
// engine to get a client for each embedded tag the engine lays out in the same layer.
package com.tencent.smtt.export.external.embeddedwidget.interfaces

interface IEmbeddedWidgetClientFactory {

    /** A client for [tagName] with the tag's [attributes], or null to leave the tag undrawn. */
    fun createWidgetClient(tagName: String, attributes: Map<String, String>, widget: IEmbeddedWidget): IEmbeddedWidgetClient?
}
