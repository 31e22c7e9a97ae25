package com.syvonix.lib.applet.modules.feedback.chooser

import java.io.File

/**
 * A chosen image and whether it is over the upload size limit.
 */
data class ChosenFile(val file: File, val isOversize: Boolean)
