/*
 * A serializable item for the media viewer, passed inside the viewer's start intent.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import java.io.Serializable

/**
 * One item a [MediaViewerActivity] shows: type 1 is an image, 2 a video (shown by its poster);
 * url is a local path, a file or content uri, or a network URL.
 */
data class MediaViewerData(val type: Int, val url: String, val poster: String?, val showMenu: Boolean) : Serializable {
    /**
     * Builds an item with no poster.
     */
    constructor(type: Int, url: String, showMenu: Boolean) : this(type, url, null, showMenu)
}
