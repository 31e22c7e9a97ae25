/*
 * Backs a property with one key of a private preferences file that every delegate shares. The
 * typed getter and setter are chosen by the runtime type of the value.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in the library's shared preferences under [key], [default] when never set.
 * Long, Int, Boolean, Float and String values.
 */
class PreferenceDelegate<T>(context: Context, private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {

    private val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is Long -> prefs.getLong(key, default)
        is Int -> prefs.getInt(key, default)
        is Boolean -> prefs.getBoolean(key, default)
        is Float -> prefs.getFloat(key, default)
        else -> prefs.getString(key, default as String?)
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        // Setting null falls through to putString, which removes the key, so later reads return
        // default again.
        when (value) {
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value as String?)
        }
        editor.apply()
    }

    companion object {
        const val NAME = "fin_applet_preferences"
    }
}
