package com.syvonix.lib.applet.page.components.coverview.model

/** Which cover a remove request takes away (Gson). */
class RemoveParams(val viewId: String? = null)
