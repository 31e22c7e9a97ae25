// Stand-in for the X5 web engine's URLUtil: delegates to android.webkit.URLUtil.
package com.tencent.smtt.sdk

object URLUtil {

    /** True for an http: or https: URL. */
    @JvmStatic
    fun isNetworkUrl(url: String?): Boolean = android.webkit.URLUtil.isNetworkUrl(url)
}
