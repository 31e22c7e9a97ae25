/*
 * Serialises events so only one runs at a time, with key events jumping ahead and discardable ones
 * dropped when busy. handleEvents moves the head into handlingEvent and runs it. HANDLE_NEXT_EVENT
 * clears it and moves on, while WAIT_FOR_SIGNAL holds it until cancel gets the same key.
 */
package com.syvonix.lib.applet.main.event

import android.os.Looper
import com.syvonix.lib.applet.modules.log.FLog
import java.util.LinkedList

class EventQueueManager : EventQueue {

    companion object {

        private const val TAG = "EventQueueManager"
    }

    /**
     * Set by the first key event and never cleared; before that, ordinary events are queued but
     * not started.
     */
    private var priorityPending = false

    val events by lazy { LinkedList<FinAppletApiEvent>() }

    private var handlingEvent: FinAppletApiEvent? = null

    private fun addEvent(event: FinAppletApiEvent, callback: ((Boolean) -> Unit)?) {
        FLog.d(TAG, "addEvent $event")
        // Names outside finAppletApiEventTypes get callback(false); events that are queued get no
        // callback here.
        if (!isValidEvent(event)) {
            callback?.invoke(false)
            return
        }

        isMainThread()

        when {
            // Key events jump the queue and are handled right away.
            event.isKeyEvent -> {
                // Newest key event goes first: keys A then B while busy leave the queue as [B, A].
                events.addFirst(event)
                priorityPending = true
                handleEvents()
            }
            events.isEmpty() -> {
                when {
                    // Dropped only while another event runs; callback(true) reports the drop.
                    event.isDiscardedWhenBusy && handlingEvent != null -> {
                        callback?.invoke(true)
                    }
                    else -> {
                        events.addLast(event)
                        if (priorityPending) {
                            handleEvents()
                        }
                    }
                }
            }
            else -> {
                when {
                    // A non-empty queue drops every discardable event; queued ones wait for the
                    // running event to finish.
                    event.isDiscardedWhenBusy -> {
                        callback?.invoke(true)
                    }
                    else -> {
                        events.addLast(event)
                    }
                }
            }
        }
    }

    private fun handleEvents() {
        isMainThread()
        if (events.isEmpty()) {
            FLog.d(TAG, "handleEvents queue is empty")
            return
        }

        if (handlingEvent != null) {
            FLog.d(TAG, "handleEvents handlingEvent is $handlingEvent")
            return
        }

        handlingEvent = events.removeFirst()
        FLog.d(TAG, "handleEvents ${handlingEvent?.name}")

        val result = handlingEvent?.handle() ?: EventHandler.HandleResult.HANDLE_NEXT_EVENT
        FLog.d(TAG, "handleEvents handle result $result")
        // finishEvent recurses into handleEvents, so consecutive HANDLE_NEXT_EVENT handlers drain
        // the queue on one call stack.
        if (result == EventHandler.HandleResult.HANDLE_NEXT_EVENT) {
            finishEvent()
        }
    }

    private fun finishEvent() {
        handlingEvent = null
        handleEvents()
    }

    override fun enqueue(event: FinAppletApiEvent, callback: ((Boolean) -> Unit)?) {
        addEvent(event, callback)
    }

    private fun isValidEvent(event: FinAppletApiEvent): Boolean {
        return !event.name.isBlank() && finAppletApiEventTypes.contains(event.name)
    }

    override fun cancel(key: String) {
        if (handlingEvent?.key == key) {
            finishEvent()
        }
    }

    override fun isBusy(): Boolean {
        return handlingEvent != null || events.isNotEmpty()
    }

    private fun isMainThread(): Boolean {
        return Thread.currentThread() == Looper.getMainLooper().thread
    }
}
