/*
 * Keeps a scheduler per FinAppHomeActivity that follows the activity lifecycle. On resume it hands
 * the tasks held in pendingTasks to the AppService with their stored delays and then empties the
 * map, while pause does nothing. createBridgeObject exposes the scheduler to JavaScript by binding
 * it onto a fresh V8Object.
 */
package com.syvonix.lib.applet.page

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.lifecycle.LifecycleListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.utils.FinAppHomeActivityScope
import com.syvonix.lib.applet.v8.bridge.BridgeHandler
import com.syvonix.lib.applet.v8.bridge.binding.V8Binder

internal class PageV8Scheduler private constructor(
    private val activity: FinAppHomeActivity,
    private val v8: V8) {

    /**
     * Maps each held task to the delay it is posted with once flushed. It is read and cleared only
     * inside the synchronized methods.
     */
    private val pendingTasks: HashMap<Runnable, Long>

    init {
        HashMap<Runnable, Long>()
        pendingTasks = HashMap()
        object : BridgeHandler() {
            init {
                // Prefix of a base64 data URI
                Regex("data:\\w+/\\w+;base64,")
            }
        }
        activity.lifecycleRegistry.addObserver(object : LifecycleListener() {
            override fun onPause() {
                super.onPause()
                pauseScheduler()
            }

            override fun onResume() {
                super.onResume()
                flushPendingTasks()
            }
        })
    }

    companion object {

        private val schedulers = FinAppHomeActivityScope<PageV8Scheduler>()

        fun create(activity: FinAppHomeActivity, v8: V8): PageV8Scheduler {
            return schedulers.getOrCreate(activity) {
                PageV8Scheduler(activity, v8)
            }
        }
    }

    fun createBridgeObject(): V8Object {
        val v8Object = V8Object(v8)
        V8Binder.bind(v8Object, this)
        return v8Object
    }

    /**
     * Looked up from the container on every access rather than cached, so a flush uses the
     * activity's current AppService.
     */
    private val appService: AppService
        get() = activity.finAppletContainer.getAppService()

    @Synchronized
    private fun flushPendingTasks() {
        // The map is cleared only after every entry has been posted, so a later resume does not
        // post the same tasks again.
        if (pendingTasks.isNotEmpty()) {
            for ((runnable, delay) in pendingTasks) {
                appService.postDelayed(runnable, delay)
            }
            pendingTasks.clear()
        }
    }

    @Synchronized
    private fun pauseScheduler() {
        // No work on pause.
    }

}
