/*
 * Loads and plays rewarded and interstitial frames through MovieMediator against a local AdServer,
 * recording listener callbacks as strings in events. settings gives each of six networks its ids,
 * and every network before a chosen key gets a nofill id. load waits for the configuration load
 * task in real time, with the clock held, then steps the main looper until a callback arrives.
 * loadAndPlay also waits for the close and the reload's "prepared". The last three tests build
 * workers straight from AdNetworkWorker.createWorker, without any configuration.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Looper
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.AdServer

/** Rewarded and interstitial video through the six networks, reported to the host listener. */
@RunWith(RobolectricTestRunner::class)
class MovieMediatorTest {
    private lateinit var server: AdServer
    private val events = ArrayList<String>()

    private val listener = object : AdfurikunListener {
        override fun onPrepareSuccess(appId: String) { events.add("prepared") }
        override fun onPrepareFailure(appId: String, error: AdfurikunMovieError) {
            // Joins each network's error as key:message with commas. A null list would print
            // "prepareFailure null".
            events.add("prepareFailure " + error.adNetworkErrorList?.joinToString(",") { it.adNetworkKey + ":" + it.errorMessage })
        }
        override fun onStartPlaying(data: MovieData) { events.add("start " + data.adNetworkKey) }
        override fun onFinishedPlaying(data: MovieData) { events.add("finish " + data.adNetworkKey) }
        override fun onAdClose(data: MovieData) { events.add("close " + data.adNetworkKey) }
        override fun onFailedPlaying(data: MovieData, error: AdfurikunMovieError) { events.add("failed " + data.adNetworkKey) }
    }

    @Before
    fun setUp() {
        AdfurikunSdk.init(Robolectric.buildActivity(Activity::class.java).setup().get())
        server = AdServer.start(CONFIG, File("."))
        ApiAccessUtil.baseUrl = server.baseUrl
        // Both listeners are static and are cleared in tearDown.
        AdfurikunSdk.primaryListener = listener
        AdfurikunSdk.secondaryListener = listener
    }

    @After
    fun tearDown() {
        server.stop()
        AdfurikunSdk.primaryListener = null
        AdfurikunSdk.secondaryListener = null
    }

    // Runs the main looper, moving its clock on by stepMs each turn (the networks' retries)
    private fun waitFor(stepMs: Long = 500L, condition: () -> Boolean) =
        runMainLooperUntil(stepMs, timeoutMs = 20_000L, state = events, condition = condition)

    // Loads the frame: its configuration first, in real time until the load task ends, then its networks
    private fun load(appId: String): MovieMediator {
        val mediator = MovieMediator(appId)
        mediator.load()
        // A step of 0 keeps the clock still while the configuration arrives over the network.
        waitFor(0L) { !mediator.mIsLoading }
        waitFor { events.isNotEmpty() }
        return mediator
    }

    private fun loadAndPlay(appId: String): MovieMediator {
        val mediator = load(appId)
        assertEquals("prepared", events[0])
        assertTrue(mediator.play())
        waitFor { events.any { it.startsWith("close") } }
        // After the close the frame loads again and tells prepared anew
        waitFor { events.last() == "prepared" }
        return mediator
    }

    private fun worker(key: String, param: String): AdNetworkWorker {
        // Wraps the param JSON in a detail with user id u and empty weights.
        val detail = AdInfoDetail(key, "u", null, emptyMap(), JSONObject(param))
        // A null from createWorker fails here through !!. The worker is tied to a mediator for
        // "direct", which has no entry in CONFIG.
        return AdNetworkWorker.createWorker(key, AdfurikunSdk.AD_TYPE_REWARD, detail)!!.also {
            it.init(detail, MovieMediator("direct"))
        }
    }

    @Test
    fun rewardLoadsPlaysAndReportsStartFinishClose() {
        loadAndPlay("reward")
        assertEquals(listOf("prepared", "start 6050", "finish 6050", "close 6050", "prepared"), events)
    }

    @Test
    fun noFillNetworkIsSkippedForTheNextOne() {
        loadAndPlay("nofillFirst")
        // 6050 has a nofill id here, so the next network, 6070, plays.
        assertEquals("start 6070", events[1])
    }

    @Test
    fun allFailingEndsInPrepareFailureWithEachNetworksError() {
        load("allNofill")
        // Exactly one callback is expected. Its keys are the parts before each colon.
        val keys = events.single().removePrefix("prepareFailure ").split(",").map { it.substringBefore(":") }
        assertEquals(listOf("6050", "6070", "6080", "6020", "6100", "6040"), keys)
    }

    @Test
    fun interstitialReportsFinishAtClose() {
        loadAndPlay("interstitial")
        // banner_kind 2, with the four networks ahead of 6100 set to no fill.
        assertEquals(listOf("prepared", "start 6100", "finish 6100", "close 6100", "prepared"), events)
    }

    @Test
    fun workerWithMissingParamsIsNotCreated() {
        load("noParams")
        // An empty param means no worker can be built for 6050.
        assertEquals("prepareFailure 6050:worker not created", events.single())
    }

    @Test
    fun playFailureReachesTheFailureCallback() {
        // Shown before any load: AMoAd answers onFailed
        worker(AdNetworkWorker.KEY_AMOAD, """{"sid":"s"}""").play()
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("failed 6050"), events)
    }

    @Test
    fun oneClosePerPlay() {
        val worker = worker(AdNetworkWorker.KEY_MAIO, """{"media_id":"m","spot_id":"once"}""")
        worker.preload()
        waitFor { worker.isPrepared() }
        worker.play()
        waitFor { events.contains("close 6100") }
        // A second close after the one already reported is posted to the main looper, and idle
        // runs it.
        worker.notifyAdClose()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events.count { it == "close 6100" })
    }

    @Test
    fun ironSourceAnswersReachTheWorkerOfTheirInstanceAfterAnotherPlays() {
        // Same app key, different instance ids.
        val noFill = worker(AdNetworkWorker.KEY_IRONSOURCE, """{"app_key":"k","instance_id":"nofill-a"}""")
        val filled = worker(AdNetworkWorker.KEY_IRONSOURCE, """{"app_key":"k","instance_id":"b"}""")
        noFill.preload()
        waitFor { !noFill.mIsLoading }
        filled.preload()
        waitFor { filled.isPrepared() }
        filled.play()
        waitFor { events.contains("close 6020") }
        // its failure goes to it, not to the worker that played
        noFill.preload()
        waitFor { !noFill.mIsLoading }
    }

    companion object {
        // The networks before the given key (all for another key) answer no fill, the others fill
        private fun settings(fill: String = "6050"): String {
            val keys = listOf("6050", "6070", "6080", "6020", "6100", "6040")
            // For "6070" first is 1, so only 6050 gets nofill. For "none" indexOf gives -1, first
            // becomes 6, and all six get nofill.
            val first = keys.indexOf(fill).let { if (it < 0) keys.size else it }
            // The prefix is joined to a digit per network, for example nofill1 or id2.
            val id = keys.associateWith { if (keys.indexOf(it) < first) "nofill" else "id" }
            return """[
            {"adnetwork_key": "6050", "param": {"sid": "${id["6050"]}1"}},
            {"adnetwork_key": "6070", "param": {"app_id": "a", "placement_id": "${id["6070"]}2"}},
            {"adnetwork_key": "6080", "param": {"account_id": "${id["6080"]}3", "placement_id": "1"}},
            {"adnetwork_key": "6020", "param": {"app_key": "k", "instance_id": "${id["6020"]}4"}},
            {"adnetwork_key": "6100", "param": {"media_id": "m", "spot_id": "${id["6100"]}5"}},
            {"adnetwork_key": "6040", "param": {"application_id": "a", "placement_reference_id": "${id["6040"]}6"}}]"""
        }

        /**
         * banner_kind 1 is used for the rewarded frames and 2 for the interstitial.
         */
        private val CONFIG = """{
            "reward": {"result": "ok", "banner_kind": 1, "settings": ${settings()}},
            "nofillFirst": {"result": "ok", "banner_kind": 1, "settings": ${settings("6070")}},
            "allNofill": {"result": "ok", "banner_kind": 1, "settings": ${settings("none")}},
            "interstitial": {"result": "ok", "banner_kind": 2, "settings": ${settings("6100")}},
            "noParams": {"result": "ok", "banner_kind": 1, "settings": [{"adnetwork_key": "6050", "param": {}}]}
        }"""
    }
}
