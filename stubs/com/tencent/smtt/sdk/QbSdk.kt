// Stand-in for the X5 web engine's QbSdk: no X5 core ships with this build, so it reports core
// version 0 and TbsChecker sends the code down the system WebView path.
package com.tencent.smtt.sdk

import android.content.Context

object QbSdk {

    /** Version of the installed X5 core; 0 means none is installed. */
    @JvmStatic
    fun getTbsVersion(context: Context?): Int = 0
}
