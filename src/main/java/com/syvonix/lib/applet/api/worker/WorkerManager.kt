/*
 * Keeps the Worker instances of one FinAppHomeActivity in a LongSparseArray keyed by worker id,
 * and creates, finds and destroys them on request.
 */
package com.syvonix.lib.applet.api.worker

import android.util.LongSparseArray
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.FinAppHomeActivityScope

internal class WorkerManager private constructor(
    private val activity: FinAppHomeActivity
) {

    companion object {
        private val miniAppScope by lazy { FinAppHomeActivityScope<WorkerManager>() }
        /**
         * The manager comes from a lazily created activity-scoped holder, with the private
         * constructor passed as the factory.
         */
        fun getInstance(activity: FinAppHomeActivity): WorkerManager {
            return miniAppScope.getOrCreate(activity) {
                WorkerManager(
                    it
                )
            }
        }
    }

    private val workers = LongSparseArray<Worker>()

    fun getOrCreate(workerId: Long, source: String, callback: Worker.WorkerListener): Worker {
        // An existing id wins: a second call for id 5 with a different source or listener returns
        // the first worker unchanged.
        val worker = workers[workerId]
        if (worker == null) {
            val newWorker = Worker(activity, workerId, source, callback)
            workers.put(workerId, newWorker)
            return newWorker
        }
        return worker
    }

    fun remove(workerId: Long) {
        // Destroys the worker before removing it; an unknown id does nothing.
        workers[workerId]?.destroy()
        workers.remove(workerId)
    }

    operator fun get(workerId: Long): Worker? {
        return workers[workerId]
    }

    fun clear() {
        // Every worker's WebView is destroyed before the array is emptied.
        for (i in 0 until workers.size()) workers.valueAt(i).destroy()
        workers.clear()
    }

}
