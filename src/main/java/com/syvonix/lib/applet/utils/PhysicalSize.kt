package com.syvonix.lib.applet.utils

/** A canvas's size in device pixels. */
typealias PhysicalSize = Size
