/*
 * Tests EventQueueManager ordering. Events enqueued before appLaunch wait, appLaunch runs first,
 * and an event whose handler returns WAIT_FOR_SIGNAL holds the queue until cancel is called with
 * that event's key. Each handler built by event() appends the event name to handled, so the list
 * records the order in which events ran. The optional callback records whether the queue accepted
 * each event.
 */
package com.syvonix.lib.applet.main.event

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventQueueManagerTest {

    private val handled = mutableListOf<String>()

    /**
     * Arguments go to FinAppletApiEvent in order: name, key, isKey flag, discard flag and handler;
     * wait only selects the handler's result.
     */
    private fun event(name: String, key: String, isKey: Boolean, discard: Boolean = false, wait: Boolean = false) =
        FinAppletApiEvent(name, key, isKey, discard, object : EventHandler {
            override fun handle(event: FinAppletApiEvent): EventHandler.HandleResult {
                handled += event.name
                return if (wait) EventHandler.HandleResult.WAIT_FOR_SIGNAL else EventHandler.HandleResult.HANDLE_NEXT_EVENT
            }
        })

    @Test
    fun appLaunchGoesFirstAndHoldsTheQueueUntilCancelled() {
        val queue = EventQueueManager()
        queue.enqueue(event("navigateTo", "b", false), null)
        // navigateTo is held because appLaunch has not been enqueued yet.
        assertEquals(emptyList<String>(), handled)

        // appLaunch runs at once, and its WAIT_FOR_SIGNAL result keeps the queue busy.
        queue.enqueue(event("appLaunch", "pages/index", true, wait = true), null)
        assertEquals(listOf("appLaunch"), handled)
        assertTrue(queue.isBusy())

        // A key that does not match the waiting event leaves the queue held.
        queue.cancel("other")
        assertEquals(listOf("appLaunch"), handled)
        queue.cancel("pages/index")
        assertEquals(listOf("appLaunch", "navigateTo"), handled)
        assertFalse(queue.isBusy())
    }

    @Test
    fun unknownEventsAreRejectedAndDiscardableOnesDroppedWhenBusy() {
        val queue = EventQueueManager()
        val answers = mutableListOf<Boolean>()
        // openDocument is answered false and never handled.
        queue.enqueue(event("openDocument", "a", true), { answers += it })
        queue.enqueue(event("appLaunch", "a", true, wait = true), { answers += it })
        queue.enqueue(event("switchTab", "c", false, discard = true), { answers += it })
        // switchTab is discardable and the queue is busy with appLaunch, so it is dropped and its
        // callback adds nothing to the answers.
        assertEquals(listOf(false, true), answers)
        assertEquals(listOf("appLaunch"), handled)
    }
}
