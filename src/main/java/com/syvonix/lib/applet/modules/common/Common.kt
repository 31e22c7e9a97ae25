package com.syvonix.lib.applet.modules.common

import com.syvonix.lib.applet.report.EventRecorder

/** The library's one event recorder, read as `eventRecorder` or `CommonKt.getEventRecorder()`. */
val eventRecorder: EventRecorder by lazy { EventRecorder() }

/** The Android release the device runs, such as "14". */
fun getAndroidSystemVersion(): String = android.os.Build.VERSION.RELEASE
