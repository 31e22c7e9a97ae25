/*
 * Builds an explicit intent for one class and copies typed extras into it.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.content.Intent
import java.io.Serializable

/** An intent for [clazz] carrying [extras]; values of other types than these are skipped. */
fun createIntent(context: Context, clazz: Class<*>, vararg extras: Pair<String, Any?>): Intent {
    val intent = Intent(context, clazz)
    // Branches are tried in order, so a String goes in as a String and not through the
    // Serializable branch. Null matches no branch and is dropped.
    extras.forEach { (key, value) ->
        when (value) {
            is String -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
        }
    }
    return intent
}
