/*
 * Singleton factory that returns a new EventQueueManager on each call.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.main.event.EventQueueManager

internal object EventFactoryProvider : () -> EventQueueManager {

    override fun invoke(): EventQueueManager {
        return EventQueueManager()
    }
}
