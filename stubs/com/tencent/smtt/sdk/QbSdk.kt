// Stand-in for the X5 web engine's QbSdk: no X5 core ships with this build, so by default it reports
// core version 0 and TbsChecker sends the code down the system WebView path. A run or test that
// plays an installed core sets coreVersion.
package com.tencent.smtt.sdk

import android.content.Context

object QbSdk {

    /** Version of the X5 core this run plays as installed; 0, the default, means none. */
    @JvmStatic
    var coreVersion = 0

    /** Version of the installed X5 core; 0 means none is installed. */
    @JvmStatic
    fun getTbsVersion(context: Context?): Int = coreVersion
}
