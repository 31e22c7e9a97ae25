/*
 * Context extensions that show a long or short toast from text or a string resource, plus an
 * unchecked cast whose target type comes from the call site.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.widget.Toast

fun Context.longToast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

fun Context.longToast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_LONG).show()

fun Context.shortToast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.shortToast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

/** This value as the type the caller expects. */
@Suppress("UNCHECKED_CAST")
fun <T> Any?.cast(): T = this as T
