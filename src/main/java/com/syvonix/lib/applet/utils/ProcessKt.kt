package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient

/** Whether this is the host's main process, not one that runs applets apart from it. */
fun Context.isMainProcess(): Boolean = !FinAppClient.isFinAppProcess(this)
