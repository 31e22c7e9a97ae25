package com.syvonix.lib.applet.net

/**
 * A request being made through [manager].
 */
class FinHttpRequest(val manager: FinHttpManager)
