/*
 * Bridges three asynchronous applet calls to workers held by a WorkerManager, keyed by a long
 * workerId read from the request JSON. onInvokeAsync checks the parameters for each event name,
 * then creates, messages or removes a worker and answers through the ApiCallback. The manager is
 * built lazily on first use, and a flag records this so onDestroy clears it only if it exists.
 */
package com.syvonix.lib.applet.api.worker

import com.syvonix.lib.applet.api.ApiModule
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.isInvalid
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class WorkerModule(activity: FinAppHomeActivity) : ApiModule(activity) {

    /**
     * Set only inside the lazy initializer below, so onDestroy can tell whether the manager
     * exists; without this check, reading workerManager there would construct a manager just to
     * clear it.
     */
    private var managerInitialized = false

    private val workerManager by lazy {
        managerInitialized = true
        WorkerManager.getInstance(activity)
    }

    override fun apis(): Array<String> {
        return arrayOf(
                "createWorker",
                "postWorkerMessage",
                "terminateWorker"
        )
    }

    override fun onInvokeAsync(event: String?, param: JSONObject?, callback: ApiCallback) {
        FLog.d(TAG, "onInvokeAsync event=$event param=$param")
        when (event) {
            "createWorker" -> {
                if (param.isInvalid()) {
                    callback.onFail(apiFail(event, "param invalid"))
                    return
                }
                // Presence is checked with opt because optLong and optString never return null;
                // without this, a missing workerId would quietly become 0.
                if (param!!.opt("workerId") == null || param.opt("source") == null) {
                    callback.onFail(apiFail(event, "param invalid"))
                    return
                }
                val workerId = param.optLong("workerId")
                val source = param.optString("source")
                // Success is not reported here; it waits until the worker calls onWorkerReady through
                // WorkerCallback.
                workerManager.getOrCreate(workerId, source, WorkerCallback(callback, event))
            }
            "postWorkerMessage" -> {
                if (param.isInvalid()) {
                    callback.onFail()
                    return
                }
                if (param!!.opt("workerId") == null) {
                    callback.onFail(apiFail(event, "param invalid"))
                    return
                }
                val workerId = param.optLong("workerId")
                val worker = workerManager.get(workerId)
                if (worker == null) {
                    callback.onFail(apiFail(event, "worker not exist"))
                    return
                }
                // The whole request object, workerId included, goes to the worker, and success
                // here means only that sendMessage was called, not that the worker handled the
                // message.
                worker.sendMessage(param)
                callback.onSuccess(apiOk(event))
            }
            "terminateWorker" -> {
                if (param.isInvalid()) {
                    callback.onFail()
                    return
                }
                if (param!!.opt("workerId") == null) {
                    callback.onFail(apiFail(event, "param invalid"))
                    return
                }
                val workerId = param.optLong("workerId")
                // Success is reported without checking whether a worker with this id was known.
                workerManager.remove(workerId)
                callback.onSuccess(apiOk(event))
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (managerInitialized) {
            workerManager.clear()
        }
    }

    /**
     * Turns the worker's ready signal into the pending createWorker success; it never calls
     * onFail.
     */
    private class WorkerCallback(private val callback: ApiCallback, private val event: String) : Worker.WorkerListener {

        override fun onWorkerReady() {
            callback.onSuccess(apiOk(event))
        }

    }

    companion object {
        private const val TAG = "WorkerModule"
    }

}
