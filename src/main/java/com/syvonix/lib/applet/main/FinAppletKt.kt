package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

/**
 * Whether the applet's information came from the host's LocalInterfaceAppletHandler.
 */
fun FinApplet.isLocalInterfaceApplet(): Boolean = requestType == IFinAppletRequest.Type.LOCAL_INTERFACE.name
