/*
 * Loads a mini-app by first fetching its applet info and then running the framework-info request
 * and the package download side by side on one cached thread pool. Chained setters store the tasks
 * and an optional preset framework info before start is called. A CountDownLatch sized to the jobs
 * started makes the info thread wait, and the jobs hand back their results through shared
 * variables. The combined outcome is posted once to the listener on the main thread.
 */
package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.toErrorMessage
import com.syvonix.lib.applet.modules.ext.formatWithAppletText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.AppContextProvider
import com.syvonix.lib.applet.utils.AppHandler
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ParallelAppletGetter {
    private var appletInfoTask: AppletInfoTask<FinApplet, ApiError>? = null

    private var frameworkTask: FrameworkInfoTask<FinApplet>? = null

    private var downloadTask: AppletDownloadTask? = null

    private var frameworkInfo: FrameworkInfo? = null

    /**
     * The thread running the info callback blocks on the latch while the jobs it queued need their
     * own workers, so the pool must be able to add threads, which a cached pool does on demand.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Used only when the download fails without an error of its own; falls back to built-in
     * English text when there is no app context, and inserts the configured applet text.
     */
    private fun buildDownloadError(): ApiError {
        val context = AppContextProvider.getGlobalAppContext()
        val errorMsg = context?.getString(R.string.fin_applet_error_code_download_applet_file_failed) ?: "Mini-app download failed"

        return ApiError.withError(formatWithAppletText(errorMsg, FinAppEnv.finAppConfig.appletText), 12024)
    }

    /**
     * Covers a failed framework result with no error, including a null result when no framework
     * task, no preset info and no offline-web flag apply.
     */
    private fun buildFrameworkInfoError(): ApiError {
        val context = AppContextProvider.getGlobalAppContext()
        val errorMsg = context?.getString(R.string.fin_applet_framework_info_failed) ?: "Request library info failed."
        return ApiError.withError(errorMsg, 12004)
    }

    /**
     * Each setter returns this so the calls can be chained before start.
     */
    fun setAppletInfoTask(task: AppletInfoTask<FinApplet, ApiError>): ParallelAppletGetter {
        appletInfoTask = task
        return this
    }

    fun setFrameworkTask(task: FrameworkInfoTask<FinApplet>): ParallelAppletGetter {
        frameworkTask = task
        return this
    }

    fun setDownloadTask(task: AppletDownloadTask): ParallelAppletGetter {
        downloadTask = task
        return this
    }

    /**
     * The preset info is only used when the framework request is skipped.
     */
    fun setFrameworkInfo(frameworkInfo: FrameworkInfo): ParallelAppletGetter {
        this.frameworkInfo = frameworkInfo
        return this
    }

    /**
     * Throws IllegalStateException unless both the info task and the download task are set; the
     * framework task is optional. Returns at once, since all work runs on the executor.
     */
    fun start(listener: ParallelGetListener) {
        if (appletInfoTask == null || downloadTask == null) {
            throw IllegalStateException("You must call setGetAppletInfoAsyncTask and setDownloadAppletTask before start")
        }
        FLog.d("ParallelGetter", "getAppletInfoAsyncTask before execute")
        executor.execute {
            FLog.d("ParallelGetter", "getAppletInfoAsyncTask execute")
            // The error callback only logs, so the listener gets no call at all when the applet
            // info cannot be fetched.
            appletInfoTask!!.fetchAppletInfo(onSuccess = { applet ->
                FLog.d("ParallelGetter", "getAppletInfoAsyncTask execute success")
                val requestFrameworkInfo = frameworkTask != null && !applet.isOfflineWeb
                // 下载任务总要等待, 请求基础库信息时多等一个
                val taskCount = if (requestFrameworkInfo) {
                    // With a framework task and an online applet the latch starts at 2, one count
                    // each for the framework and download jobs.
                    2
                } else {
                    // An offline web applet or a getter without a framework task starts the latch
                    // at 1, for the download only.
                    1
                }
                val cd = CountDownLatch(taskCount)
                var frameworkResult: LoadResult<FrameworkInfo, ApiError>? = null
                var downloadResult: LoadResult<AppletStats, ApiError>? = null

                if (requestFrameworkInfo) {
                    FLog.d("ParallelGetter", "getFrameworkTask before execute")
                    // Runs on a separate worker so the framework request and the download overlap.
                    executor.execute {
                        try {
                            // fetchFramework must call the callback before counting cd down once.
                            // The latch is what makes frameworkResult visible to the waiting thread.
                            frameworkTask?.runFramework(applet, object : FrameworkCallback {
                                override fun onSuccess(result: LoadResult<FrameworkInfo, ApiError>) {
                                    // 未处理 result.error 和 result.value 同时不为空的情况
                                    frameworkResult = LoadResult(result.value, null)
                                    // A success keeps only the value and a failure keeps only the
                                    // error, so later checks see one or the other.
                                    FLog.d("ParallelGetter", "getFrameworkTask execute result $frameworkResult")
                                }

                                override fun onFailure(result: LoadResult<FrameworkInfo, ApiError>) {
                                    // 未处理 result.error 和 result.value 同时不为空的情况
                                    frameworkResult = LoadResult(null, result.error)
                                }
                            }, cd)
                        } catch (t: Throwable) {
                            // A throwing task is turned into error 13029 and counted down here so
                            // the await below is not left waiting on it.
                            val context = AppContextProvider.getGlobalAppContext()
                            val errorMsg = context?.getString(R.string.fin_applet_error_code_get_framework_info_task_error) ?: "Error while executing basic library information retrieval task"
                            val apiError = ApiError.withError(errorMsg, 13029)
                            frameworkResult = LoadResult(null, apiError)
                            FLog.d("ParallelGetter", "getFrameworkTask execute Throwable $t $frameworkResult")
                            cd.countDown()
                        }
                    }
                } else {
                    // Offline web applets and getters without a framework task use the preset
                    // info, if any. Otherwise frameworkResult stays null.
                    if (frameworkInfo != null) {
                        // Example: an offline web applet with preset info yields a success result
                        // holding that info without any request.
                        frameworkResult = LoadResult(frameworkInfo!!, null)
                    }
                }
                FLog.d("ParallelGetter", "downloadAppletTask before execute")
                executor.execute {
                    try {
                        // download either calls doDownload or reports a sub-packaged result and
                        // counts down by itself.
                        downloadTask!!.download(applet, object : AppletDownloadCallback {
                            override fun onResult(result: LoadResult<AppletStats, ApiError>) {
                                downloadResult = result
                            }
                        }, cd)
                        FLog.d("ParallelGetter", "downloadAppletTask execute result $downloadResult")
                    } catch (t: Throwable) {
                        val context = AppContextProvider.getGlobalAppContext()
                        val errorMsg = context?.getString(R.string.fin_applet_error_code_download_applet_task_error) ?: "Error while executing applet package retrieval task"
                        // Unlike the framework branch, the message goes through toErrorMessage
                        // before being wrapped with code 13030.
                        val apiError = ApiError.withError(errorMsg.toErrorMessage(), 13030)
                        downloadResult = LoadResult(null, apiError)
                        FLog.d("ParallelGetter", "downloadAppletTask execute Throwable $t $downloadResult")
                        cd.countDown()
                    }
                }
                cd.await()
                FLog.d("ParallelGetter", "await $frameworkResult, $downloadResult")
                AppHandler.getMainHandler().post {
                    // An offline web applet counts as a framework success even when
                    // frameworkResult is null.
                    val frameworkIsSuccess = (frameworkResult?.isSuccess == true || applet.isOfflineWeb)
                    val downloadIsSuccess = downloadResult?.isSuccess == true
                    // When both fail, only the framework error is reported and the download error
                    // is dropped.
                    if (frameworkIsSuccess && downloadIsSuccess) {
                        // The framework info passed on can be null, e.g. for an offline web applet
                        // with no preset info.
                        listener.onSuccess(applet, frameworkResult?.value, downloadResult!!.value!!)
                    } else if (downloadIsSuccess) {
                        listener.onFrameworkError(frameworkResult?.error ?: buildFrameworkInfoError())
                    } else if (frameworkIsSuccess) {
                        listener.onDownloadError(downloadResult?.error ?: buildDownloadError())
                    } else {
                        listener.onFrameworkError(frameworkResult?.error ?: buildFrameworkInfoError())
                    }
                }
            }, onError = {
                FLog.d("ParallelGetter", "getAppletInfoAsyncTask fail: ${it.errorMsg}")
            })
        }
    }

    /**
     * The sub-package branch produces isSubPackaged true with a null file.
     */
    data class AppletStats(
        val isSubPackaged: Boolean,
        val file: File?
    )

    /**
     * onSuccess blocks whatever thread calls it until the jobs finish, so implementations should
     * not call it on the main thread.
     */
    abstract class AppletInfoTask<R, E> {
        abstract fun fetchAppletInfo(
            onSuccess: (resp: R) -> Unit,
            onError: (e: E) -> Unit
        )
    }

    abstract class AppletDownloadTask {
        /**
         * Only delegates to downloadIfNeeded, so the sub-package check runs on every download.
         */
        fun download(
                params: FinApplet,
                onResultListener: AppletDownloadCallback,
                cd: CountDownLatch) {
            downloadIfNeeded(params, onResultListener, cd)
        }

        fun downloadIfNeeded(
            params: FinApplet,
            appletDownloadResult: AppletDownloadCallback,
            cd: CountDownLatch) {
            // Null or empty packages mean a single package, which doDownload must fetch.
            if (params.packages.isNullOrEmpty()) {
                doDownload(params, appletDownloadResult, cd)
            } else {
                // 有分包时直接回调
                appletDownloadResult.onResult(LoadResult(AppletStats(true, null), ApiError.withError("", 0)))
                cd.countDown()
            }
        }

        /**
         * Implementations must call onResult before counting the latch down exactly once; the
         * result is read only after await returns.
         */
        abstract fun doDownload(
            params: FinApplet,
            appletDownloadResult: AppletDownloadCallback,
            cd: CountDownLatch
        )
    }

    /**
     * runFramework only forwards to fetchFramework, whose implementations must call one callback
     * and then count the latch down once.
     */
    abstract class FrameworkInfoTask<P> {
        fun runFramework(params: P, frameworkCallback: FrameworkCallback, cd: CountDownLatch) {
            fetchFramework(params, frameworkCallback, cd)
        }

        abstract fun fetchFramework(params: P, frameworkCallback: FrameworkCallback, cd: CountDownLatch)
    }

    /**
     * Both methods receive a full LoadResult, but the getter keeps only the value on success and
     * only the error on failure.
     */
    interface FrameworkCallback {

        fun onSuccess(result: LoadResult<FrameworkInfo, ApiError>)

        fun onFailure(result: LoadResult<FrameworkInfo, ApiError>)

    }

    interface AppletDownloadCallback {

        fun onResult(result: LoadResult<AppletStats, ApiError>)

    }

    /**
     * Called at most once per start, on the main thread, and only after the applet info has been
     * fetched.
     */
    interface ParallelGetListener {

        fun onSuccess(applet: FinApplet, frameworkInfo: FrameworkInfo?, stats: AppletStats)

        fun onFrameworkError(error: ApiError)

        fun onDownloadError(error: ApiError)
    }

}
