/*
 * Callers must end every run started by execute with notifySuccess or notifyFailure; until then
 * the url stays registered and later requests only queue. The waiting map also serves as the lock
 * for both maps.
 */
package com.syvonix.lib.applet.rest.request

import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Runs each url once at a time. A request for a url that is already running is not started: it
 * waits, and gets the running request's result. A failure is retried up to MAX_RETRY_COUNT times
 * before every waiting callback gets the error.
 */
class FinRequestManager<T> {

    /**
     * Per url, the requests sharing one run; a present key means a run is in flight.
     */
    private val waiting = HashMap<String, MutableList<FinRequest<T>>>()

    private val retryCounts = HashMap<String, Int>()

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs action only when no request for the same url is running.
     */
    fun execute(finRequest: FinRequest<T>, action: () -> Unit) {
        synchronized(waiting) {
            val requests = waiting[finRequest.url]
            if (requests != null) {
                FLog.d(TAG, "execute: ${finRequest.url} is running, waiting for it")
                requests.add(finRequest)
                return
            }
            waiting[finRequest.url] = mutableListOf(finRequest)
        }
        // Runs outside the lock, so a long action does not hold up requests for other urls.
        action()
    }

    /**
     * Gives result to every request waiting on the url; with a delay in milliseconds, it is given
     * on the main thread after that delay.
     */
    fun notifySuccess(finRequest: FinRequest<T>, result: T, delay: Long = 0L) {
        val requests = finish(finRequest.url)
        if (delay > 0L) {
            // The list is already out of the map, so a new execute for the url starts a fresh run
            // during the delay.
            handler.postDelayed({ requests.forEach { it.callback.onSuccess(result) } }, delay)
        } else {
            requests.forEach { it.callback.onSuccess(result) }
        }
    }

    /**
     * Calls retry with the request to send again while retries are left; after that gives the
     * error to every request waiting on the url.
     */
    fun notifyFailure(code: Int, message: String, finRequest: FinRequest<T>, retry: (FinRequest<T>) -> Unit) {
        // Example: the first three failures read 0, 1 and 2 and retry; the fourth reads 3, is not
        // counted, and fails every waiter.
        val retryCount = synchronized(waiting) {
            val count = retryCounts[finRequest.url] ?: 0
            if (count < MAX_RETRY_COUNT) {
                retryCounts[finRequest.url] = count + 1
            }
            count
        }
        if (retryCount < MAX_RETRY_COUNT) {
            FLog.d(TAG, "notifyFailure: $code, $message, retry ${retryCount + 1} of ${finRequest.url}")
            // The url stays in waiting during a retry, so new requests still queue on it until a
            // later notify call finishes it.
            retry(finRequest)
            return
        }
        finish(finRequest.url).forEach { it.callback.onError(code, message) }
    }

    private fun finish(url: String): List<FinRequest<T>> {
        synchronized(waiting) {
            retryCounts.remove(url)
            return waiting.remove(url) ?: emptyList()
        }
    }

    companion object {
        private const val TAG = "FinRequestManager"
        private const val MAX_RETRY_COUNT = 3
    }
}
