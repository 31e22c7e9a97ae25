package com.syvonix.lib.applet.rest.model

/**
 * The applet's WeChat login links, sent along when the applet is shared.
 */
data class WechatLoginInfo(
    val phoneUrl: String? = null,
    val profileUrl: String? = null,
    val wechatOriginId: String? = null
)
