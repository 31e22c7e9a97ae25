package com.syvonix.lib.applet.main.event

/** The launch-event recorder under the name that the framework code uses. */
typealias AppletEventListener = FinAppletEventCallback
