/*
 * Fetches configuration through GetInfo from a local AdServer serving CONFIG. Retries, fallbacks
 * and cache reads are proven by counting the request lines the server logged. fetch calls
 * getAdInfo, which must return null, meaning no fresh cache, and start a fetch whose listener
 * releases a latch with the result. The remaining tests sort AdInfo details by weight and by the
 * hybrid ratio settings.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.AdServer

/** The configuration fetched from the server stand-in, retried, cached and expired. */
@RunWith(RobolectricTestRunner::class)
class GetInfoTest {
    private lateinit var server: AdServer

    /**
     * code is 200 on success and returnCode on failure.
     */
    private class Result(val adInfo: AdInfo?, val code: Int, val getInfo: GetInfo)

    @Before
    fun setUp() {
        AdfurikunSdk.init(Robolectric.buildActivity(Activity::class.java).setup().get())
        server = AdServer.start(CONFIG, File("."))
        ApiAccessUtil.baseUrl = server.baseUrl
        AdfurikunMovieOptions.region = AdfurikunSdk.Region.JAPAN
    }

    @After
    fun tearDown() {
        server.stop()
        AdfurikunMovieOptions.region = AdfurikunSdk.Region.DEVICE
    }

    // Asks for the configuration as a mediator does and waits for the fetch it starts
    private fun fetch(appId: String): Result {
        val latch = CountDownLatch(1)
        var got: AdInfo? = null
        var code = 0
        val getInfo = GetInfo(appId, "ua", -1, "session")
        getInfo.setGetInfoListener(object : GetInfo.GetInfoListener {
            override fun updateSuccess(adInfo: AdInfo) { got = adInfo; code = 200; latch.countDown() }
            override fun updateFail(returnCode: Int, message: String?, e: Exception?) { code = returnCode; latch.countDown() }
        })
        // A second fetch of the same app only passes this check once its cache has expired.
        assertNull(getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS))
        // If no answer arrives within 20 s, await returns false and the test fails.
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        return Result(got, code, getInfo)
    }

    /**
     * Counts logged lines that begin with the method, path and app_id.
     */
    private fun requests(path: String, appId: String) = server.requests.count { it.startsWith("GET $path?app_id=$appId") }

    @Test
    fun fetchesParsesInWeightOrderCachesAndReadsTheCache() {
        val adInfo = fetch("app1").adInfo!!
        adInfo.calcWeightTotal()
        adInfo.sortOnWeighting("app1")
        // With the Japan region the ja weights 30, 20 and 10 put 6001, 6002 and 6000 in that
        // order.
        assertEquals(listOf("6001", "6002", "6000"), adInfo.adInfoDetailArray.map { it.adNetworkKey })
        assertEquals("m1", adInfo.adInfoDetailArray[2].convertParamToBundle().getString("media_id"))
        // next_load_interval comes before the config that sets load mode 1, and is kept
        assertEquals(600, adInfo.nextLoadInterval)
        assertTrue(File(FileUtil.getGetInfoFilePath("app1")).isFile)

        // A new GetInfo with another session reads the saved file, and the server still shows one
        // request.
        val cached = GetInfo("app1", "ua", -1, "other").getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)!!
        assertEquals(3, cached.adInfoDetailArray.size)
        assertEquals(1, requests("/getinfo", "app1"))
    }

    @Test
    fun badRequestIsFinal() {
        // "missing" is not in CONFIG. A 400 is not retried, so there is one request.
        assertEquals(400, fetch("missing").code)
        assertEquals(1, requests("/getinfo", "missing"))
    }

    @Test
    fun serverErrorIsRetriedOnce() {
        server.setStatus("/getinfo", "app1", 500)
        assertEquals(500, fetch("app1").code)
        // A 500 is retried once, giving two requests.
        assertEquals(2, requests("/getinfo", "app1"))
    }

    @Test
    fun infoApiFallsBackToGetInfo() {
        FileUtil.saveUseInfoApi("app1", true)
        server.setStatus("/info", "app1", 500)
        val result = fetch("app1")
        assertEquals(200, result.code)
        assertEquals(2, requests("/info", "app1"))
        assertEquals(1, requests("/getinfo", "app1"))
        // /info is asked twice (the try and its retry), then /getinfo once, and a fallback time in
        // the future is stored.
        assertTrue(FileUtil.getInfoApiFallbackTime("app1") > System.currentTimeMillis())
    }

    @Test
    fun expiredCacheIsFetchedAgain() {
        fetch("app1")
        // Dates the cache 601 s back, one second past next_load_interval's 600.
        FileUtil.saveGetInfoUpdateTime("app1", System.currentTimeMillis() - 601_000L)
        assertEquals(200, fetch("app1").code)
        assertEquals(2, requests("/getinfo", "app1"))
    }

    @Test
    fun brokenBodyLeavesTheOldCache() {
        val path = FileUtil.getGetInfoFilePath("broken")
        FileUtil.saveStringFile(path, "old")
        // The broken setting has no adnetwork_key. The fetch still reports 200, yet the saved file
        // keeps "old".
        assertEquals(200, fetch("broken").code)
        assertEquals("old", FileUtil.loadStringFile(path))
    }

    @Test
    fun randomBlockFirstAndDetailsWithoutWeightCompareEqual() {
        val adInfo = AdInfo.convertAdInfo("x", """{"hybrid_weight_waterfall":0,"hybrid_weight_ratio":100,"settings":[
            {"adnetwork_key":"w1","weight":{"ja":5},"delivery_weight_mode":{"ja":1}},
            {"adnetwork_key":"r1","weight":{"ja":5},"delivery_weight_mode":{"ja":2}},
            {"adnetwork_key":"r2","weight":{"ja":0},"delivery_weight_mode":{"ja":2}}]}""", false)!!
        adInfo.calcWeightTotal()
        adInfo.sortOnHybrid()
        // A waterfall share of 0 against a ratio of 100 puts the mode 2 block first, r1 (weight 5)
        // ahead of r2 (weight 0), and the mode 1 w1 last.
        assertEquals(listOf("r1", "r2", "w1"), adInfo.adInfoDetailArray.map { it.adNetworkKey })
        val (w1, r1) = adInfo.adInfoDetailArray.let { it[2] to it[0] }
        // Neither detail has an en weight, so for "en" they compare equal.
        assertEquals(0, AdInfoDetailComparator("en", 1).compare(w1, r1))
    }

    @Test
    fun hybridWeightsSummingToZeroPutTheWaterfallFirst() {
        val adInfo = AdInfo.convertAdInfo("x", """{"hybrid_weight_waterfall":0,"hybrid_weight_ratio":0,"settings":[
            {"adnetwork_key":"r1","weight":{"ja":5},"delivery_weight_mode":{"ja":2}},
            {"adnetwork_key":"w1","weight":{"ja":5},"delivery_weight_mode":{"ja":1}}]}""", false)!!
        adInfo.calcWeightTotal()
        adInfo.sortOnHybrid()
        // With both hybrid weights at 0 the waterfall detail leads.
        assertEquals(listOf("w1", "r1"), adInfo.adInfoDetailArray.map { it.adNetworkKey })
    }

    @Test
    fun fetchesEndTheirTimeoutAndDebugLogThreads() {
        fun threads() = Thread.getAllStackTraces().keys.count { it.name == "getinfo_timeout_thread_name" || it.name == "AdfurikunDebugLogEventManager" }
        val before = threads()
        assertEquals(200, fetch("app1").code)
        assertEquals(400, fetch("missing").code)
        // Waits up to 5 s for the named threads to fall back to the count from before the fetches.
        runMainLooperUntil(sleepMs = 50L, timeoutMs = 5_000L) { threads() <= before }
    }

    companion object {
        private val CONFIG = """{
            "app1": {"result": "ok", "banner_kind": 1, "next_load_interval": 600, "config": {"adnw": {"load_mode": 1}},
                "settings": [
                    {"adnetwork_key": "6000", "user_ad_id": "u0", "weight": {"ja": 10, "en": 10}, "param": {"media_id": "m1", "spot_id": "s1"}},
                    {"adnetwork_key": "6001", "user_ad_id": "u1", "weight": {"ja": 30, "en": 5}, "param": {}},
                    {"adnetwork_key": "6002", "user_ad_id": "u2", "weight": {"ja": 20, "en": 1}, "param": {}}]},
            "broken": {"result": "ok", "settings": [{"weight": {"ja": 1}}]}
        }"""
    }
}
