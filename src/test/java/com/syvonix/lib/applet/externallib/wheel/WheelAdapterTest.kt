/*
 * Exercises WheelAdapter over the minutes 0 to 59, whose formatter renders each value through the
 * "%02d min" pattern. One test covers wrap-around indexing and lookup by label in full-list mode.
 * The other covers a limited range and an IndexResolver that overrides lookup. JUnit builds a new
 * instance for each test, so each one starts with a fresh adapter.
 */
package com.syvonix.lib.applet.externallib.wheel

import com.syvonix.lib.applet.externallib.wheel.format.PatternFormatter
import com.syvonix.lib.applet.externallib.wheel.model.IndexResolver
import com.syvonix.lib.applet.externallib.wheel.model.WheelAdapter
import org.junit.Assert.assertEquals
import org.junit.Test

class WheelAdapterTest {

    private val minutes = WheelAdapter((0..59).toList()).apply {
        setTextFormatter(object : PatternFormatter<Int>("%02d min") {
            // Hands the Int itself to the pattern, so 7 renders as "07 min".
            override fun convert(`object`: Int): Any? = `object`
        })
    }

    @Test
    fun fullListWrapsAndFindsByLabel() {
        minutes.setUseFullList(true)
        // In full-list mode the index wraps: -1 gives the last item (59) and 60 gives the first
        // (0).
        assertEquals("59 min", minutes.getItemText(-1))
        assertEquals("00 min", minutes.getItemText(60))
        assertEquals(7, minutes.resolveIndex("07 min", true))
        // Lookup by label is an exact text match, so the unpadded "7 min" finds nothing and yields
        // -1.
        assertEquals(-1, minutes.resolveIndex("7 min", true))
    }

    @Test
    fun rangeLimitsTheItemsAndAResolverWins() {
        minutes.setRange(10, 14)
        // After setRange(10, 14) the adapter holds five items, and index 5 falls outside them, so
        // its text is empty.
        assertEquals("", minutes.getItemText(5))
        // Value 12 is found at index 2, counted from the range start 10.
        assertEquals(2, minutes.resolveIndex(12, false))
        minutes.setIndexResolver(object : IndexResolver {
            override fun indexOf(adapter: WheelAdapter<*>, value: Any?): Int = 0
        })
        // Once a resolver is set, its answer (always 0 here) replaces the adapter's own lookup.
        assertEquals(0, minutes.resolveIndex(12, false))
    }
}
