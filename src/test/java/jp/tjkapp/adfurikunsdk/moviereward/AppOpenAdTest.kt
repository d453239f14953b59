/*
 * Serves CONFIG from a local AdServer, points ApiAccessUtil at it, and drives app-open ads through
 * load, play and the ad screen on Robolectric's main looper. The listener turns each callback into
 * a string in events, so each test can compare the callback order. The tests also count the
 * server's /rec/finished requests to see whether a finished record was sent.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Looper
import com.bytedance.sdk.openadsdk.activity.TTAppOpenAdActivity
import java.io.File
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

/** App-open ads through AdMob, Mintegral and Pangle. */
@RunWith(RobolectricTestRunner::class)
class AppOpenAdTest {
    private lateinit var server: AdServer
    private lateinit var host: Activity
    /**
     * Entries look like "prepared" or "start 6120", in callback order.
     */
    private val events = ArrayList<String>()

    private val listener = object : AdfurikunAppOpenAdListener {
        override fun onPrepareSuccess(appId: String) { events += "prepared" }
        override fun onPrepareFailure(appId: String, error: AdfurikunMovieError) { events += "prepare failure" }
        override fun onStartPlaying(data: AppOpenAdData) { events += "start ${data.adNetworkKey}" }
        override fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError) { events += "failed ${data.adNetworkKey}" }
        override fun onAdClose(data: AppOpenAdData) { events += "close ${data.adNetworkKey}" }
    }

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdfurikunSdk.init(host)
        server = AdServer.start(CONFIG, File("."))
        ApiAccessUtil.baseUrl = server.baseUrl
    }

    @After
    fun tearDown() {
        server.stop()
    }

    // Runs the main thread until the condition holds. Its clock stands still, so the 15 s timeout
    // of the configuration fetch never fires.
    private fun waitFor(condition: () -> Boolean) = runMainLooperUntil(state = events, condition = condition)

    private fun load(appId: String): AdfurikunAppOpenAd {
        val ad = AdfurikunAppOpenAd(appId, listener)
        ad.load()
        // Stops at the first callback, prepare success or failure, then idles the looper so that
        // work posted after it runs too.
        waitFor { events.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        return ad
    }

    private fun finishedRecords() = server.requests.count { it.startsWith("GET /rec/finished") }

    @Test
    fun threeNetworksLoadAndTheFirstPlaysInItsScreenReportingStartAndClose() {
        val ad = load("appopen")
        // The message lists the network keys when a worker is not prepared.
        assertTrue(ad.mWorkerList!!.map { it.adNetworkKey }.toString(), ad.mWorkerList!!.all { it.isPrepared() })
        ad.play(host)
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric does not launch the screen, so the intent that play started is built into
        // the activity here.
        val screen = shadowOf(host).nextStartedActivity
        Robolectric.buildActivity(AdfurikunAppOpenAdActivity::class.java, screen).setup()
        // Waits for the close callback and the single finished record.
        waitFor { events.size == 3 && finishedRecords() == 1 }
        assertEquals(listOf("prepared", "start 6120", "close 6120"), events)
    }

    @Test
    fun aNoFillNetworkFallsToTheNextAndASecondPlayPlaysNothing() {
        // Mintegral is configured with unit "nofill"; the expected events show AdMob, 6019,
        // playing in its place.
        val ad = load("nofill")
        ad.play(host)
        waitFor { events.size == 3 }
        // The second play must add no callback.
        ad.play(host)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("prepared", "start 6019", "close 6019"), events)
        // Pangle was prepared too, and is still
        assertTrue(ad.mWorkerList!!.last().isPrepared())
    }

    @Test
    fun adMobVideoStartAndEndCallbacksReturn() {
        // Passes if neither call throws.
        AdMobVideoLifecycleCallbacks().run { onVideoStart(); onVideoEnd() }
    }

    @Test
    fun aShowFailureReportsFailureAndNoFinish() {
        val ad = load("mintegral")
        ad.play(host)
        shadowOf(Looper.getMainLooper()).idle()
        // The network drops the ad before its screen shows it
        AdfurikunAppOpenAdActivity.sAdWorker!!.mbSplashHandler!!.onDestroy()
        // Built without the play intent, after the network has dropped its ad.
        val screen = Robolectric.buildActivity(AdfurikunAppOpenAdActivity::class.java).setup().get()
        waitFor { events.size == 2 }
        // Gives late callbacks time to arrive before the list is checked.
        Thread.sleep(300)
        assertEquals(listOf("prepared", "failed 6120"), events)
        assertTrue(screen.isFinishing)
        // A failed show sends no finished record.
        assertEquals(0, finishedRecords())
    }

    @Test
    fun pangleMissingCloseIsDeliveredWhenItsActivityGoesAway() {
        load("noclose").play(host)
        waitFor { events.size == 2 }
        assertEquals(listOf("prepared", "start 6090"), events)
        // Destroying Pangle's own activity is what delivers the close here.
        Robolectric.buildActivity(TTAppOpenAdActivity::class.java).setup().destroy()
        waitFor { events.size == 3 }
        assertEquals("close 6090", events[2])
    }

    companion object {
        /**
         * %s takes the unit or slot id, filled in per app by format.
         */
        private const val MINTEGRAL = """{"adnetwork_key": "6120", "param": {"app_key": "k", "app_id": "a", "placement_id": "p", "unit_id": "%s"}}"""
        private const val ADMOB = """{"adnetwork_key": "6019", "param": {"ad_unit_id": "u1"}}"""
        private const val PANGLE = """{"adnetwork_key": "6090", "param": {"appid": "a", "ad_slot_id": "%s"}}"""

        /**
         * Settings keep their order, which sets the worker order; the nofill test relies on Pangle
         * being last.
         */
        private fun app(vararg settings: String) = """{"result": "ok", "banner_kind": 6, "settings": [${settings.joinToString()}]}"""

        /**
         * The keys are the app ids the tests pass to load.
         */
        private val CONFIG = """{
            "appopen": ${app(MINTEGRAL.format("u1"), ADMOB, PANGLE.format("s1"))},
            "nofill": ${app(MINTEGRAL.format("nofill"), ADMOB, PANGLE.format("s1"))},
            "mintegral": ${app(MINTEGRAL.format("u1"))},
            "noclose": ${app(PANGLE.format("noclose1"))}
        }"""
    }
}
