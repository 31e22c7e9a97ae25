/*
 * Tests the applet's request-cache and background-fetch storage calls through AppletRun. Caches
 * are added with a createTime and a 60-second maxAge and read straight from the engine, so the raw
 * data object is visible. They are removed one at a time, in batches or all at once.
 * Background-fetch data is inserted directly into the setting store and read back by fetchType.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageApisTest {

    /**
     * createTime is now minus age, so an age above 60000 gives an entry already past its maxAge;
     * with the default age of 0 the entry is fresh.
     */
    private fun AppletRun.add(id: String, age: Long = 0) =
        call("addRequestCache", """{"cacheId":"$id","data":"d-$id","createTime":${System.currentTimeMillis() - age},"maxAge":60000,"ruleId":"r"}""")

    /**
     * Calls the engine directly and returns the result's data object, which is empty for an
     * unknown or deleted cache id.
     */
    private fun AppletRun.cached(id: String) = JSONObject(engine.invoke("getRequestCache", """{"cacheId":"$id"}""")!!).getJSONObject("data")

    @Test
    fun requestCachesAreAddedReadAndDeleted() {
        val run = AppletRun()
        assertEquals("""{"errMsg":"addRequestCache:ok"}""", run.add("a"))
        listOf("b", "c", "d").forEach { run.add(it) }
        assertEquals("d-a", run.cached("a").getString("data"))
        assertEquals("""{"errMsg":"deleteRequestCache:ok"}""", run.call("deleteRequestCache", """{"cacheId":"a"}"""))
        run.call("deleteRequestCaches", """{"cacheIds":["b","c"]}""")
        // a, b and c now give an empty object, while d keeps the five fields it was added with:
        // cacheId, data, createTime, maxAge and ruleId.
        assertEquals(listOf(0, 0, 0, 5), listOf("a", "b", "c", "d").map { run.cached(it).length() })
        assertEquals("""{"errMsg":"clearRequestCaches:ok"}""", run.call("clearRequestCaches"))
        assertEquals(0, run.cached("d").length())
    }

    @Test
    fun anExpiredCacheKeepsItsRecordButNotItsData() {
        val run = AppletRun()
        // 61000 ms old against a 60000 ms maxAge, so it has expired by the time it is read.
        run.add("old", age = 61_000)
        val record = run.cached("old")
        assertEquals("old", record.getString("cacheId"))
        assertFalse(record.has("data"))
    }

    @Test
    fun aCacheWithoutDataIsRefused() {
        assertEquals("""{"errMsg":"addRequestCache:fail data is invalid"}""", AppletRun().call("addRequestCache", """{"cacheId":"x"}"""))
    }

    @Test
    fun backgroundFetchKeepsTheTokenAndAnswersFetchedDataByType() {
        val run = AppletRun()
        assertEquals("""{"errMsg":"getBackgroundFetchToken:fail token not found"}""", run.call("getBackgroundFetchToken"))
        run.call("setBackgroundFetchToken", """{"token":"t1"}""")
        assertEquals("""{"errMsg":"getBackgroundFetchToken:ok","token":"t1"}""", run.call("getBackgroundFetchToken"))
        // The record is written straight into the store that the call reads for app1, so no real
        // fetch is needed.
        StoreManager.getInstance(run.app).getSettingStore("http://127.0.0.1:9", "app1", null)
            .insert(BackgroundFetchData("periodic", fetchedData = "news", timeStamp = 7))
        val data = JSONObject(run.call("getBackgroundFetchData", """{"fetchType":"periodic"}""")!!)
        assertEquals("news" to 7, data.getString("fetchedData") to data.getInt("timeStamp"))
        // pre is an accepted fetchType with nothing stored, so it gives not found; x is rejected
        // as invalid.
        assertEquals("""{"errMsg":"getBackgroundFetchData:fail data not found"}""", run.call("getBackgroundFetchData", """{"fetchType":"pre"}"""))
        assertEquals("""{"errMsg":"getBackgroundFetchData:fail invalid fetchType"}""", run.call("getBackgroundFetchData", """{"fetchType":"x"}"""))
    }
}
