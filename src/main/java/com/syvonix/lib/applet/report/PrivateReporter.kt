/*
 * Uploads recorded report events for the current API server in signed batches, sending a batch
 * once the stored count reaches a configured threshold or once the configured interval has passed
 * since the last upload. As a ReportEventListener it also filters events by allowed message type,
 * re-checks after each recorded event, and sends one event by itself when its signed request is
 * larger than a size threshold. Each decision reads the report configuration through
 * ReportConfigManager callbacks. Uploads wait a random delay, run on a one-thread pool and are
 * retried once, thirty seconds after a failure. A successful response updates the stored
 * configuration.
 */
package com.syvonix.lib.applet.report

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.ReportEvent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.orEmptyString
import com.syvonix.lib.applet.modules.ext.windowHeight
import com.syvonix.lib.applet.modules.ext.windowWidth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.AppInfo
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.report.model.toEvent
import com.syvonix.lib.applet.modules.store.FinAppStore
import com.syvonix.lib.applet.rest.api.getAppletApi
import com.syvonix.lib.applet.report.ReportEventSource.ReportEventListener
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivateReportExp
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.utils.AppContextProvider
import com.syvonix.lib.applet.utils.AppHandler
import com.syvonix.lib.applet.utils.PreferenceDelegate
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService

/**
 * Built with the application, SDK config and store. Building it already runs one batch check, and
 * registerReporter must be called before it receives recorder callbacks.
 */
class PrivateReporter(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStore: FinAppStore
) : ReportEventListener {

    companion object ReporterCompanion {
        private const val TAG = "PrivateReporter"
    }

    /**
     * Read lazily once. Every server match in this class compares an event's apiUrl with this
     * apiServer.
     */
    private val finStoreConfig: FinStoreConfig by lazy { finStore.getFinStoreConfig() }
    private val deviceManager: DeviceIdProvider by lazy { DeviceIdProvider(application) }
    /**
     * Has one worker thread, so queued sends and retries run one after another rather than in
     * parallel.
     */
    private val threadPool: ExecutorService by lazy { Executors.newScheduledThreadPool(1) }
    private val reportConfigManager: ReportConfigManager by lazy { ReportConfigManager(application, finStore) }
    /**
     * Persisted under a key built from the API server, so each server keeps its own timestamp. The
     * default of 0 means nothing has been stored yet.
     */
    private var lastReportTime: Long by PreferenceDelegate(application, "${finStore.getFinStoreConfig().apiServer}_lastReportTime", 0L)

    // 是否对ApmData内容进行压缩
    private val compressionType: String = if (finAppConfig.isEnableApmDataCompression) {
        "gzip"
    } else {
        ""
    }

    /**
     * On the first run the time is seeded with now, so the interval rule waits a full interval
     * instead of uploading at once. The check then picks up any events left from earlier runs.
     */
    init {
        if (lastReportTime == 0L) {
            lastReportTime = System.currentTimeMillis()
        }
        checkReport()
    }

    private fun logLastReportTime() {
        FLog.d(TAG, "report lastReportTime : $lastReportTime")
    }

    /**
     * Plain equality on the server URL; no normalisation is applied.
     */
    override fun matchesApiServer(event: ReportEvent): Boolean {
        return event.apiUrl == finStoreConfig.apiServer
    }

    /**
     * Events for another server are rejected at once. Otherwise the answer arrives inside the
     * config callback and is true only if the event type is listed in reportMsgTypes.
     */
    override fun checkReportable(event: ReportEvent, result: (reportable: Boolean) -> Unit) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            result(false)
            return
        }
        reportConfigManager.getReportConfig(object : ReportConfigManager.ReportConfigCallback {
            override fun onReportConfig(reportConfigCache: ReportConfigCache) {
                val eventType = event.eventType
                val reportMsgTypes = reportConfigCache.reportMsgTypes
                FLog.d(
                    TAG,
                    "onCheckEventType $eventType, $reportMsgTypes"
                )
                result(reportMsgTypes.contains(eventType))
            }
        })
    }

    /**
     * Any event recorded for this server triggers a full batch check, so uploads happen only when
     * events arrive or at construction, never on a timer.
     */
    override fun onEventRecorded(event: ReportEvent) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            return
        }
        checkReport()
    }

    /**
     * Builds a one-event record with the same app and device info a batch would use. The signed
     * request's JSON byte length is compared with reportMsgSizeThreshold. For example, with a
     * threshold of 1024 a 1500-byte request is sent alone and result(true) is given, while a
     * 1024-byte one gives result(false).
     */
    override fun reportEvent(event: ReportEvent, result: (reported: Boolean) -> Unit) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            result(false)
            return
        }
        val appInfo = buildAppInfo()
        val deviceInfo = buildDeviceInfo()
        val privateReportRecord = PrivateReportRecord(
            appInfo,
            deviceInfo,
            listOf(event.toEvent()),
            System.currentTimeMillis(),
            finAppConfig.apmExtendInfo ?: mapOf()
        )
        val req = PrivateReportReq(
            privateReportRecord,
            PrivateReportExp(deviceManager.getDeviceId())
        )
        // Signing happens before the size is measured, so the measured size includes the signature
        // fields.
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        reportConfigManager.getReportConfig(object : ReportConfigManager.ReportConfigCallback {
            override fun onReportConfig(reportConfigCache: ReportConfigCache) {
                val reqSize = NumberUtils.orZero(gSon.toJson(req)?.toByteArray()?.size)
                FLog.d(
                    TAG,
                    "onCheckSingleReport reqSize : $reqSize, event : $event, reportConfigCache : $reportConfigCache"
                )
                if (reqSize > reportConfigCache.reportMsgSizeThreshold) {
                    sendSingleReport(req)
                    // True is reported as soon as the single send is scheduled, before the upload
                    // has finished.
                    result(true)
                } else {
                    result(false)
                }
            }
        })
    }

    /**
     * Until this is called, onEventRecorded never fires, and only the check run at construction
     * happens.
     */
    fun registerReporter() {
        eventRecorder.addListener(this)
    }

    /**
     * 检查是否需要对事件数据进行上报
     */
    private fun checkReport() {
        FLog.d(
            TAG,
            "checkReport events lastReportTime : $lastReportTime   currentThread = ${Thread.currentThread().name}"
        )
        val events = eventRecorder.queryEvents(finStoreConfig.apiServer, 300)
        FLog.d(TAG, "checkReport events : size=${events?.size}, $events")
        // A null or empty query result does nothing. The config is fetched only when there is at
        // least one event.
        if (events != null && events.size >= 1) {
            reportConfigManager.getReportConfig(object : ReportConfigManager.ReportConfigCallback {
                override fun onReportConfig(reportConfigCache: ReportConfigCache) {
                    FLog.d(
                        TAG,
                        "checkReport reportConfigCache : $reportConfigCache"
                    )
                    //当前事件条数达到上报条数直接上报
                    if (events.size >= reportConfigCache.reportCountThreshold) {
                        // The count rule wins over time. For example, with a threshold of 50 and
                        // 60 stored events, the upload goes out whatever the time since the last
                        // one.
                        reportEvents(events, events.map { it.toEvent() })
                    } else {
                        // 使用保存的时间判断是否需要上报
                        FLog.d(
                            TAG,
                            "checkReport lastReportTime : $lastReportTime"
                        )
                        // Elapsed time is compared with reportInterval. For example, last upload
                        // at 1,000,000 ms, now 1,400,000 ms and an interval of 300,000 ms gives
                        // 400,000, so the batch is sent. With only 200,000 ms elapsed it just logs
                        // and waits for the next recorded event.
                        if (lastReportTime > 0) {
                            val interval = System.currentTimeMillis() - lastReportTime
                            FLog.d(
                                TAG,
                                "checkReport interval : $interval"
                            )
                            if (interval >= reportConfigCache.reportInterval) {
                                reportEvents(events, events.map { it.toEvent() })
                            } else {
                                FLog.d(
                                    TAG,
                                    "checkReport interval : $interval, ${reportConfigCache.reportInterval}"
                                )
                            }
                        } else {
                            // A stored time of zero or less counts as never reported, so the batch
                            // is sent at once.
                            reportEvents(events, events.map { it.toEvent() })
                        }
                    }
                }
            })
        }
    }

    /**
     * The raw rows travel with their converted events, so the same rows can be deleted from the
     * recorder once the upload is scheduled.
     */
    private fun reportEvents(list: List<ReportEvent>, events: List<Event<Any>>) {
        val appInfo = buildAppInfo()
        val deviceInfo = buildDeviceInfo()
        val privateReportRecord = PrivateReportRecord(
            appInfo,
            deviceInfo,
            events,
            System.currentTimeMillis(),
            finAppConfig.apmExtendInfo ?: mapOf()
        )
        reportRecord(list, privateReportRecord)
    }

    @SuppressLint("CheckResult")
    private fun reportRecord(list: List<ReportEvent>, privateReportRecord: PrivateReportRecord) {
        FLog.d(
            TAG,
            "report : $privateReportRecord"
        )
        val req = PrivateReportReq(
            privateReportRecord,
            PrivateReportExp(deviceManager.getDeviceId())
        )
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        sendReport(list, req)
    }

    @SuppressLint("StaticFieldLeak")
    private fun sendReport(list: List<ReportEvent>, req: PrivateReportReq) {
        // The timestamp is updated and the rows are deleted before the upload runs. This restarts
        // the interval and keeps later checks from picking up the same events again.
        lastReportTime = System.currentTimeMillis()
        eventRecorder.deleteEvents(finStoreConfig.apiServer, list)
        val report = DelayedReport(req)
        reportConfigManager.getReportConfig(object : ReportConfigManager.ReportConfigCallback {
            override fun onReportConfig(reportConfigCache: ReportConfigCache) {
                // The delayed upload starts only when the config marks reporting as allowed.
                if (reportConfigCache.reportable) {
                    report.start()
                }
            }
        })
    }

    @SuppressLint("StaticFieldLeak")
    private fun sendSingleReport(req: PrivateReportReq) {
        val singleReport = DelayedSingleReport(req)
        reportConfigManager.getReportConfig(object : ReportConfigManager.ReportConfigCallback {
            override fun onReportConfig(reportConfigCache: ReportConfigCache) {
                if (reportConfigCache.reportable) {
                    singleReport.start()
                }
            }
        })
    }

    /**
     * Combines the host app's name, package and version name with the SDK key and fingerprint from
     * the store config.
     */
    private fun buildAppInfo(): AppInfo {
        return AppInfo(
            AppContextProvider.getAppName(application).orEmptyString(),
            AppContextProvider.getPackageName(application).orEmptyString(),
            AppContextProvider.getVersionName(application).orEmptyString(),
            finStoreConfig.sdkKey,
            "2.43.5",
            finStoreConfig.fingerprint
        )
    }

    /**
     * The screen is given as height*width, for example "2400*1080" for a 2400 by 1080 window.
     */
    @SuppressLint("HardwareIds")
    private fun buildDeviceInfo(): DeviceInfo {
        return DeviceInfo(
            deviceManager.getDeviceId(),
            "Android",
            Build.VERSION.RELEASE,
            Build.BRAND,
            Build.MODEL,
            "${application.windowHeight()}*${application.windowWidth()}"
        )
    }

    /**
     * Sends one batch request. Each instance keeps its own retry counter, so every batch gets at
     * most one retry.
     */
    private inner class DelayedReport(
        private val req: PrivateReportReq
    ) {

        private var retry = 0

        fun start() {
            // The delay is drawn from 0 to 10000 ms inclusive. This spreads uploads out, and the
            // work moves from the handler onto the worker thread before the network call is
            // queued.
            val delay = (0L..10000L).random()
            FLog.d(
                TAG,
                "report delay : $delay"
            )
            AppHandler.getHandler().postDelayed({
                threadPool.execute {
                    sendAction()
                }
            }, delay)
        }

        /**
         * Allows a single retry. The request is refreshed through resetData with the secret and
         * crypt type, then start draws a new random delay. A second failure only logs
         * lastReportTime.
         */
        private fun retryAction() {
            if (retry < 1) {
                FLog.d(
                    TAG,
                    "report onRetry"
                )
                req.resetData(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                start()
                retry++
            } else {
                logLastReportTime()
            }
        }

        private fun sendAction() {
            FLog.d(
                TAG,
                "server : ${finStoreConfig.apiServer}\r\nreq : ${req.toString()}"
            )
            // Sends the store config as JSON, the signed request and the compression type.
            // Retrofit's enqueue calls back with either a failure or a response.
            getAppletApi().privateReport(gSon.toJson(finStoreConfig), req, compressionType).enqueue(object : Callback<ApiResponse<ReportConfig>> {
                override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                    FLog.d(
                        "RestUtil",
                        "request onFailure:${t.localizedMessage}"
                    )
                    FLog.e(
                        TAG,
                        "report error : ${t.localizedMessage}"
                    )
                    // A transport failure waits 30,000 ms, then runs the retry on the worker
                    // thread.
                    AppHandler.getHandler().postDelayed({
                        threadPool.execute {
                            retryAction()
                        }
                    }, 30 * 1000)
                }

                override fun onResponse(
                    call: Call<ApiResponse<ReportConfig>>,
                    response: Response<ApiResponse<ReportConfig>>
                ) {
                    if (response.isSuccessful()) {
                        // The response data may be null and is passed as is to updateReportConfig,
                        // so the server reply can change the thresholds used by later checks.
                        val body = response.body() as ApiResponse<ReportConfig?>
                        FLog.d(
                            TAG,
                            "report success"
                        )
                        reportConfigManager.updateReportConfig(body.data)
                        logLastReportTime()
                    } else {
                        FLog.d(
                            "RestUtil",
                            "response is not successful:$response"
                        )
                        val error = ApiError.convert(response)
                        // The decoded errorMsg is logged unless it is blank, in which case the raw
                        // bodyError is used.
                        val errorMessage = if (error.errorMsg.isBlank()) {
                            error.bodyError
                        } else {
                            error.errorMsg
                        }
                        FLog.e(TAG, "report error : $errorMessage")
                        AppHandler.getHandler().postDelayed({
                            threadPool.execute {
                                retryAction()
                            }
                        }, 30 * 1000)
                    }
                }
            })
        }
    }

    /**
     * Same delay and one-retry flow for single-event requests. After the retry fails, nothing more
     * is logged or attempted.
     */
    private inner class DelayedSingleReport(
        private val req: PrivateReportReq
    ) {

        private var retry = 0

        fun start() {
            // Same 0 to 10000 ms random spread as batch uploads, then the send runs on the shared
            // worker thread.
            val delay = (0L..10000L).random()
            FLog.d(
                TAG,
                "singleReport delay : $delay"
            )
            AppHandler.getHandler().postDelayed({
                threadPool.execute {
                    sendAction()
                }
            }, delay)
        }

        private fun retryAction() {
            if (retry < 1) {
                FLog.d(
                    TAG,
                    "singleReport onRetry"
                )
                req.resetData(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                start()
                retry++
            }
        }

        private fun sendAction() {
            getAppletApi().privateReport(gSon.toJson(finStoreConfig), req, compressionType).enqueue(object : Callback<ApiResponse<ReportConfig>> {
                override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                    FLog.d(
                        "RestUtil",
                        "request onFailure:${t.localizedMessage}"
                    )
                    FLog.e(
                        TAG,
                        "singleReport error : ${t.localizedMessage}"
                    )
                    AppHandler.getHandler().postDelayed({
                        threadPool.execute {
                            retryAction()
                        }
                    }, 30 * 1000)
                }

                override fun onResponse(
                    call: Call<ApiResponse<ReportConfig>>,
                    response: Response<ApiResponse<ReportConfig>>
                ) {
                    if (response.isSuccessful()) {
                        val body = response.body() as ApiResponse<ReportConfig?>
                        FLog.d(
                            TAG,
                            "singleReport success $req"
                        )
                        // A successful single send also refreshes the report configuration from
                        // the response data.
                        reportConfigManager.updateReportConfig(body.data)
                    } else {
                        FLog.d(
                            "RestUtil",
                            "response is not successful:$response"
                        )
                        val error = ApiError.convert(response)
                        val errorMessage = if (error.errorMsg.isBlank()) {
                            error.bodyError
                        } else {
                            error.errorMsg
                        }
                        FLog.e(TAG, "singleReport error : $errorMessage")
                        // HTTP errors get the same 30-second wait before the single retry as
                        // transport failures.
                        AppHandler.getHandler().postDelayed({
                            threadPool.execute {
                                retryAction()
                            }
                        }, 30 * 1000)
                    }
                }
            })
        }
    }
}
