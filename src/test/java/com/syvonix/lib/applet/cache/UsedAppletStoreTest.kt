/*
 * Records applet usage in a UsedAppletStore and reads it back through a second instance, so the
 * assertion only passes if the data reached the store's file. The expected list holds one entry
 * per applet and user pair, and u1's later record replaces its first one.
 */
package com.syvonix.lib.applet.cache

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UsedAppletStoreTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * timeLastUsed is 100 plus the count, so applet(1) carries 101 and applet(2) carries 102; this
     * shows which record survived.
     */
    private fun applet(used: Int) = FinApplet().apply { id = "demo-applet"; numberUsed = used; timeLastUsed = 100L + used }

    @Test
    fun usageIsKeptOncePerAppletAndUserAndReadBackFromItsFile() {
        val store = UsedAppletStore(app, false)
        // Clearing first keeps usage left over from other tests out of the result.
        store.clear()
        store.recordUsage(applet(1), "u1")
        store.recordUsage(applet(1), "u2")
        // Same applet and user as the first call: the expected result keeps only this 102/2 entry
        // for u1, listed after u2's entry.
        store.recordUsage(applet(2), "u1")

        assertEquals(
            listOf(UsedApplet("demo-applet", 101L, 1, "u2"), UsedApplet("demo-applet", 102L, 2, "u1")),
            UsedAppletStore(app, false).loadAll()
        )
    }
}
