package com.syvonix.lib.applet.model

import android.net.Uri

/**
 * A chosen file: the uri it is read from and its path on disk, when known.
 */
data class FileInfo(val uri: Uri?, val path: String?)
