package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo

/**
 * Records what happens to applets, for the report upload.
 */
class EventRecorder {

    /**
     * A framework's info or archive could not be had from url.
     */
    fun recordFrameworkLoadFailed(
        appId: String,
        appVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long
    ) {
        FLog.w(
            TAG,
            "framework_load_failed appId=$appId appVersion=$appVersion sequence=$sequence isGray=$isGray " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl url=$url desc=$desc timestamp=$timestamp"
        )
    }

    /**
     * An applet's info could not be had from url.
     */
    fun recordAppletInfoFailEvent(
        appId: String,
        appVersion: String,
        sequence: Int,
        isFromCode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long
    ) {
        FLog.w(
            TAG,
            "applet_info_failed appId=$appId appVersion=$appVersion sequence=$sequence isFromCode=$isFromCode " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl url=$url desc=$desc timestamp=$timestamp"
        )
    }

    /**
     * An applet started, by startType ("cold_start" or "hot_start"), at pagePath.
     */
    fun onAppletStart(
        appId: String,
        appVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        scene: String,
        desc: String,
        timestamp: Long,
        startType: String,
        pagePath: String
    ) {
        FLog.d(
            TAG,
            "applet_launch appId=$appId appVersion=$appVersion sequence=$sequence isGray=$isGray " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl scene=$scene desc=$desc " +
                "timestamp=$timestamp startType=$startType pagePath=$pagePath"
        )
    }

    /**
     * An applet failed to start, with desc saying why.
     */
    fun onAppletFailure(
        appId: String,
        appVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long
    ) {
        FLog.w(
            TAG,
            "applet_launch_failed appId=$appId appVersion=$appVersion sequence=$sequence isGray=$isGray " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl desc=$desc timestamp=$timestamp"
        )
    }

    /**
     * The page pageId at pagePath was hidden; extInfo holds how long it stayed and how it closed.
     */
    fun recordPageHideEvent(
        appId: String,
        appVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
        extInfo: ExtDataEventInfo
    ) {
        FLog.d(
            TAG,
            "page_hide appId=$appId appVersion=$appVersion sequence=$sequence isGray=$isGray " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl pageId=$pageId pagePath=$pagePath " +
                "timestamp=$timestamp extInfo=$extInfo"
        )
    }

    /**
     * The page pageId at pagePath was shown; extInfo holds its referrer, scene and share depth.
     */
    fun recordPageShowEvent(
        appId: String,
        appVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
        extInfo: ExtDataEventInfo
    ) {
        FLog.d(
            TAG,
            "page_show appId=$appId appVersion=$appVersion sequence=$sequence isGray=$isGray " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl pageId=$pageId pagePath=$pagePath " +
                "timestamp=$timestamp extInfo=$extInfo"
        )
    }

    /**
     * The applet was shared, from scene at share depth as extData tells.
     */
    fun recordShareEvent(
        appId: String,
        appVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        extData: ExtDataEventInfo
    ) {
        FLog.d(
            TAG,
            "applet_share appId=$appId appVersion=$appVersion sequence=$sequence isGray=$isGray " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl timestamp=$timestamp extData=$extData"
        )
    }

    companion object {
        private const val TAG = "EventRecorder"
    }
}
