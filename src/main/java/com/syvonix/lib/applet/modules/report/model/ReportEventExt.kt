package com.syvonix.lib.applet.modules.report.model

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.gSon

/** The stored event as it is sent. */
fun ReportEvent.toEvent(): Event<Any> = gSon.fromJson(data, object : TypeToken<Event<Any>>() {}.type)
