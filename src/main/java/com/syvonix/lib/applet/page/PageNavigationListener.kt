package com.syvonix.lib.applet.page

/**
 * 页面导航监听
 */
internal interface PageNavigationListener {
    /**
     * 页面将打开时回调
     * @param openType 打开类型
     */
    fun onPageOpen(openType: String) {
    }

    /**
     * 关闭类型为 navigateBack 时回调
     */
    fun onNavigateBack() {
    }

    /**
     * 关闭类型为 navigateTo 时回调
     */
    fun onNavigateTo() {
    }

    /**
     * 页面将关闭时回调
     * @param closeType 关闭类型
     */
    fun onPageClose(closeType: String) {
        // The two checks are separate. Any other closeType triggers neither callback.
        if (closeType == "navigateBack") {
            onNavigateBack()
        }
        if (closeType == "navigateTo") {
            onNavigateTo()
        }
    }

}
