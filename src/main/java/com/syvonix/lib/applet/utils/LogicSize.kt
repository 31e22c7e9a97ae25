package com.syvonix.lib.applet.utils

/** A canvas's size in the logical units the applet draws in. */
typealias LogicSize = SizeF
