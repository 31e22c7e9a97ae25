package com.syvonix.lib.applet.modules.imageloader

import java.io.File

/**
 * Gets the file a loaded image is kept in.
 */
interface FileCallback : ImageLoadCallback<File>
