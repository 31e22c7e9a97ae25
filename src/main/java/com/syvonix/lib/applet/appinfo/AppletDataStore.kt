package com.syvonix.lib.applet.appinfo

import android.app.Application
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * The applet records kept on this device, by applet id.
 */
class AppletDataStore(private val application: Application) {

    private val appletStore
        get() = StoreManager.getInstance(application).appletStore

    fun getApplet(appId: String?): FinApplet? = appletStore.loadAll()?.lastOrNull { it.id == appId }

    fun saveApplet(applet: FinApplet?) {
        applet?.let { appletStore.upsert(it) }
    }
}
