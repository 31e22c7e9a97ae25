/*
 * Gives one shared Gson, reachable from Java through both the gSon getter and getGSon.
 */
package com.syvonix.lib.applet.modules.common

import com.google.gson.Gson

/** The library's one Gson instance, read as `gSon` or `getGSon()`. */
@get:JvmName("gSon")
val gSon: Gson = Gson()

fun getGSon(): Gson = gSon
