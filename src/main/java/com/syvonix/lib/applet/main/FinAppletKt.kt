package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

/**
 * Whether the applet's information came from the host's LocalInterfaceAppletHandler.
 */
fun FinApplet.isLocalInterfaceApplet(): Boolean = requestType == IFinAppletRequest.Type.LOCAL_INTERFACE.name

/**
 * Whether the applet is started as a review (preview) version.
 */
fun isPreview(info: FinAppInfo): Boolean = info.appType == FinAppletType.REVIEW.value

/**
 * Whether the applet ships in the host's assets.
 */
val FinAppInfo.isLocalApp: Boolean
    get() = AppletCacheManager.isLocalApplet(appId)
