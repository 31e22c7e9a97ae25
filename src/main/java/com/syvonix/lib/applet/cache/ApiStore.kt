package com.syvonix.lib.applet.cache

import android.content.Context

/**
 * Only built by StoreManager so far: nothing in the tree reads or writes it, so it has no entity
 * and no members yet.
 */
class ApiStore(context: Context, url: String)
