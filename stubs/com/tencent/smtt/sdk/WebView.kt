// Stand-in for the X5 web engine's WebView class. TbsChecker only probes for it by name
// (Class.forName) to see whether the X5 SDK is linked; no member of it is used. Pages use
// android.webkit.WebView, since QbSdk reports that no X5 core is installed.
package com.tencent.smtt.sdk

class WebView private constructor()
