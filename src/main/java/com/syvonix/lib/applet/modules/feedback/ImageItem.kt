package com.syvonix.lib.applet.modules.feedback

/**
 * One cell of the feedback image grid: an uploaded image ([path] on the device, [text] its name on
 * the server) or, with isAdded false, the cell that adds one.
 */
class ImageItem(val path: String = "", val text: String = "", val isAdded: Boolean = false)
