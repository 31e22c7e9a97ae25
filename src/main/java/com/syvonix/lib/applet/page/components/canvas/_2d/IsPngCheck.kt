/*
 * Reports true only for the exact, case-sensitive file type "png".
 */
package com.syvonix.lib.applet.page.components.canvas._2d

internal class IsPngCheck(private val fileType: String) : Function0<Boolean> {
  override fun invoke(): Boolean = fileType == "png"
}
