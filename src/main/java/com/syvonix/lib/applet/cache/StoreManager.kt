/*
 * Holds the process-wide cache stores. getInstance creates a single StoreManager, and the lazy
 * properties build each shared store on first access. The getter methods keep store objects in
 * maps, so repeated calls with the same key get the same instance. Setting and request-cache DAOs
 * are keyed by a relative directory built from the API url, app id and user id.
 */
package com.syvonix.lib.applet.cache

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileDigest
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.toFileName

class StoreManager private constructor(
    private val application: Application,
    private val debuggable: Boolean
) {
    /**
     * Entries are never removed, so each store lives as long as the manager.
     */
    private val appletStores = LinkedHashMap<String, OrganStore>()
    private val apiStores = LinkedHashMap<String, ApiStore>()
    private val renderingCaches = LinkedHashMap<String, RequestCacheDao>()
    private val settingStores = LinkedHashMap<String, BackgroundFetchDao>()

    val appletStore by lazy { AppletStore(application, debuggable) }

    /**
     * Gets false whatever debuggable flag the manager was built with.
     */
    val usedAppletStore by lazy { UsedAppletStore(application, false) }

    val renderingCacheStore by lazy { RenderingCacheStore(application) }

    val privacySettingStore by lazy { PrivacySettingStore(application) }

    val appletExtInfoStore by lazy { AppletExtInfoStore(application, debuggable) }

    fun getOrganStore(organId: String): OrganStore {
        return appletStores[organId] ?: OrganStore(
            application, organId
        ).also {
            appletStores[organId] = it
        }
    }

    fun getApiStore(apiUrl: String): ApiStore {
        return apiUrl.removePrefix("https://").removePrefix("http://").let { url ->
            apiStores[url] ?: ApiStore(application, url)
                    .also {
                        apiStores[url] = it
                    }
        }
    }

    @Synchronized
    fun getSettingStore(apiUrl: String, appId: String, userId: String?): BackgroundFetchDao {
        val directory = buildStoreDirectory(apiUrl, appId, userId)
        return settingStores[directory] ?: BackgroundFetchDao(directory, application, false)
            .also {
                settingStores[directory] = it
            }
    }

    fun getCacheStore(apiUrl: String, appId: String, userId: String?): RequestCacheDao {
        val directory = buildStoreDirectory(apiUrl, appId, userId)
        return renderingCaches[directory] ?: RequestCacheDao(directory, application, true)
            .also {
                renderingCaches[directory] = it
            }
    }

    private fun buildStoreDirectory(apiUrl: String, appId: String, userId: String?): String {
        FLog.d(
            "StoreManager",
            "createDirectoryByAppInfo: apiUrl: $apiUrl ; appId: $appId ; userId: $userId"
        )
        // A null userId falls back to "defaultcache". With appId "app1" this gives
        // apiUrl.toFileName() + "/app1/defaultcache".
        return "${apiUrl.toFileName()}/$appId/${userId.orDefault { "defaultcache" }.toFileName()}"
    }

    companion object {
        /**
         * The Application lives as long as the process. The annotation silences lint's warning
         * about a static Context.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: StoreManager? = null

        /**
         * The path ends at appId, so the deletion covers every user's subdirectory for that store
         * name, API url and app.
         */
        fun clearStore(context: Context, storeName: String, apiUrl: String, appId: String) {
            FileDigest.deleteFile(
                "${getStoreDirectory(
                    context,
                    storeName
                )}/${apiUrl.toFileName()}/$appId/"
            )

        }

        private fun getStoreDirectory(context: Context, storeName: String): String {
            return StorageUtil.getStorageDir(context) + "/" +
                    "store" +
                    "/" +
                    storeName
        }

        fun getInstance(application: Application, debuggable: Boolean = true): StoreManager {
            // Double-checked locking: @Volatile makes the stored instance visible to other
            // threads. Only the first caller's debuggable value is used.
            return instance ?: synchronized(this) {
                instance ?: StoreManager(
                    application,
                    debuggable
                ).also {
                    instance = it
                }
            }
        }
    }
}
