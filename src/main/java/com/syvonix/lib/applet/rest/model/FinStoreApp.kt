/*
 * Gson model of an applet as the server sends it, turned by toFinApplet into the FinApplet record
 * kept locally; every constructor parameter has a default, so absent JSON keys leave nulls, zeros
 * and false.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.cache.AppletStore
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * An applet as the applet server describes it.
 */
class FinStoreApp(
    val appId: String? = null,
    val codeId: String? = null,
    val appletType: String? = null,
    val developer: String? = null,
    val developerStatus: Int = 0,
    val icon: String? = null,
    val description: String? = null,
    val coreDescription: String? = null,
    val name: String? = null,
    val thumbnail: String? = null,
    val version: String? = null,
    val versionDescription: String? = null,
    val sequence: Int = 0,
    val inGrayRelease: Boolean = false,
    val groupId: String? = null,
    val groupName: String? = null,
    val info: Map<String, Any>? = null,
    val frameworkVersion: String? = null,
    val createdBy: String? = null,
    val createdTime: Long = 0,
    val fileMd5: String? = null,
    val packages: List<Package>? = null,
    val wechatLoginInfo: WechatLoginInfo? = null,
    val appTag: List<String>? = null,
    val privacySettingType: Int = 0,
    val projectType: Int = 0,
    val packageConfig: Map<String, Any>? = null,
    val ftpkgUrl: String? = null,
    val ftpkgSha256: String? = null,
    val preFetchUrl: String? = null,
    val backgroundFetchUrl: String? = null,
    /** For a "remoteDebug" code: the developer tool's channel and debug address. */
    val debugInfo: FinAppInfo.DebugInfo? = null,
    val needCrt: Boolean = false
) {

    /**
     * The applet record for this server answer, keeping the usage counts of the stored record of
     * the same id. requestType tells how it was requested; reqParams become its extraData.
     */
    fun toFinApplet(
        requestType: String?,
        appletStore: AppletStore,
        appType: String,
        apiServer: String,
        reqParams: Map<String, Any?>?,
        hashcode: String?
    ): FinApplet {
        // Loads every stored applet to find this id; the last match wins when there are
        // duplicates, and no list or no match is treated as a first-time applet.
        val stored = appletStore.loadAll()?.lastOrNull { it.id == appId }
        // Alias for this server answer, because inside apply the bare names resolve to the
        // FinApplet's own properties.
        val store = this
        return FinApplet().apply {
            id = store.appId
            codeId = store.codeId
            // The server's appletType wins; the caller's appType fills in only when the server
            // sends none.
            appletType = store.appletType ?: appType
            developer = store.developer
            developerStatus = store.developerStatus
            icon = store.icon
            description = store.description
            coreDescription = store.coreDescription
            name = store.name
            thumbnail = store.thumbnail
            version = store.version
            versionDescription = store.versionDescription
            sequence = store.sequence
            inGrayRelease = store.inGrayRelease
            groupId = store.groupId
            groupName = store.groupName
            info = store.info
            frameworkVersion = store.frameworkVersion
            createdBy = store.createdBy
            createdTime = store.createdTime
            fileMd5 = store.fileMd5
            packages = store.packages
            wechatLoginInfo = store.wechatLoginInfo
            appTag = store.appTag
            privacySettingType = store.privacySettingType
            projectType = store.projectType
            packageConfig = store.packageConfig
            // reqParams is stored as given; the unchecked cast does no check at run time, so null
            // values inside the map stay there.
            @Suppress("UNCHECKED_CAST")
            extraData = reqParams as Map<String, Any>?
            ftpkgUrl = store.ftpkgUrl
            ftpkgSha256 = store.ftpkgSha256
            preFetchUrl = store.preFetchUrl
            backgroundFetchUrl = store.backgroundFetchUrl
            debugInfo = store.debugInfo
            isNeedCrt = store.needCrt
            // this. is needed because requestType and hashcode are also names of toFinApplet's
            // parameters.
            this.requestType = requestType
            this.hashcode = hashcode
            // Usage data is carried over from the stored record so a refresh does not reset it; a
            // new applet starts at zero.
            timeLastUsed = stored?.timeLastUsed ?: 0
            numberUsed = stored?.numberUsed ?: 0
        }
    }
}
