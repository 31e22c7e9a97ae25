/*
 * Runs a lambda on one shared cached thread pool and posts its outcome through one main-thread
 * Handler. go, fail and bindDestroy each set an optional piece and return the runner for chaining.
 * When the matching callback is not set, the outcome is dropped.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Runs a task on a background thread and hands its result, or its failure, to the main thread.
 * Nothing is handed on once the bound activity is destroyed. apply() starts it.
 */
class TaskRunner<T> private constructor(private val task: () -> T) {

    companion object {
        private val executor = Executors.newCachedThreadPool()
        private val mainHandler = Handler(Looper.getMainLooper())

        fun <T> create(task: () -> T): TaskRunner<T> = TaskRunner(task)
    }

    private var onResult: ((T) -> Unit)? = null
    private var onFailure: ((Throwable) -> Unit)? = null
    private var activity: Activity? = null

    fun go(onResult: (T) -> Unit): TaskRunner<T> {
        this.onResult = onResult
        return this
    }

    fun fail(onFailure: (Throwable) -> Unit): TaskRunner<T> {
        this.onFailure = onFailure
        return this
    }

    fun bindDestroy(activity: Activity): TaskRunner<T> {
        this.activity = activity
        return this
    }

    fun apply() {
        executor.execute {
            // Only Exceptions are caught. The callback fields are read only when the posted
            // Runnable runs on the main thread.
            val answer: Runnable = try {
                val result = task()
                Runnable { onResult?.invoke(result) }
            } catch (e: Exception) {
                Runnable { onFailure?.invoke(e) }
            }
            mainHandler.post {
                // Checked at delivery, so destroying a bound activity drops the answer but not the
                // running task; a runner with no bound activity always delivers.
                if (activity?.isDestroyed != true) {
                    answer.run()
                }
            }
        }
    }
}
