package com.syvonix.lib.applet.modules.ext

import org.json.JSONObject

/** Whether this JSON object is missing or has no keys. */
fun JSONObject?.isNullOrEmpty(): Boolean = ExtArgParser.isEmpty(this)
