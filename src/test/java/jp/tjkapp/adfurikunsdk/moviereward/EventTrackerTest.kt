/*
 * Exercises the event trackers against the /event path of a local AdServer and reads the posted
 * bodies back as JSON. Trackers work on their own handler threads with delays measured on
 * SystemClock. waitFor and pass therefore sleep real time and then move the Robolectric clock by
 * the same amount. Server failure is switched with setFailing, and queue limits and retry settings
 * are written through FileUtil before a tracker is built. Quitting a tracker's looper ends that
 * instance, so a tracker created afterwards can only send what the first one left in its files.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.net.ConnectivityManager
import android.os.SystemClock
import java.time.Duration
import java.io.File
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.GlossomAdsEventTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.GlossomAdsFailedEventTracker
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
import org.robolectric.shadows.ShadowSystemClock
import stubs.server.AdServer

/** Events sent to the server stand-in, queued to file, retried, failed, discarded and resent. */
@RunWith(RobolectricTestRunner::class)
class EventTrackerTest {
    private lateinit var server: AdServer
    private lateinit var url: String

    @Before
    fun setUp() {
        AdfurikunSdk.init(Robolectric.buildActivity(Activity::class.java).setup().get())
        server = AdServer.start("{}", File("."))
        url = server.baseUrl + "/event"
    }

    @After
    fun tearDown() {
        server.stop()
    }

    // The trackers' delays run on the test clock, which moves on with the real one
    private fun waitFor(seconds: Int, check: () -> Boolean): Boolean {
        // Polls every 200 ms, five times a second, and checks once more at the end. With 30 that
        // is 150 polls over about 30 s.
        repeat(seconds * 5) {
            if (check()) return true
            pass(200)
        }
        return check()
    }

    private fun pass(millis: Long) {
        Thread.sleep(millis)
        // The real sleep lets the server and tracker threads run. Moving the clock lets the
        // handler delays come due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
    }

    /**
     * Every body posted to /event so far. Several asserts depend on the order in which they
     * arrived.
     */
    private fun bodies() = server.getBodies("/event").map { JSONObject(it) }

    private fun getInfo(appId: String) = GetInfo(appId, "ua", -1, "session").apply {
        // Points both the ad_lookup and the severe event at the test url.
        adInfo = AdInfo.convertAdInfo(appId, """{"events": {"ad_lookup": {"url": "$url"}, "severe": {"url": "$url"}}}""", false)
    }

    @Test
    fun eventIsPostedWithTheBodyTheCodeBuilds() {
        AdfurikunEventTracker.sendAdLookup(null, "6000", getInfo("app9"), "lookup1")
        assertTrue(waitFor(30) { bodies().any { it.optString("lookup_id") == "lookup1" } })
        val body = bodies().first { it.optString("lookup_id") == "lookup1" }
        assertEquals("app9", body.getString("app_id"))
        assertTrue(body.has("event_send_time"))
        val event = body.getJSONObject("event")
        assertEquals("ad_lookup", event.getString("type"))
        assertEquals("6000", event.getJSONObject("ext").getString("adnetwork_key"))
        // The first try counts as retry 0.
        assertEquals(0, event.getJSONObject("status").getInt("retry_count"))
        assertTrue(event.getJSONObject("statistics").has("queuing_event_count"))
    }

    @Test
    fun discardedEventsAreSentAfterAConfigurationArrives() {
        // This is sent before any GetInfo has been given. The test expects it to reach the server
        // once sendDiscardedEvent supplies a configuration that names the url.
        AdfurikunEventTracker.sendSevereError(null, "before any configuration")
        AdfurikunEventTracker.sendDiscardedEvent(getInfo("app9"))
        assertTrue(waitFor(30) { bodies().any { it.toString().contains("before any configuration") } })
    }

    @Test
    fun eventQueuedToFileWhileTheServerFailsIsSentOnALaterStart() {
        server.setFailing("/event", true)
        val first = GlossomAdsEventTracker()
        first.sendEvent(url, JSONObject().put("n", 1))
        // Same url, other body: queued to file behind the event being sent
        first.sendEvent(url, JSONObject().put("n", 2))
        // One event sits in the queue and the failed first send has already hit the server.
        assertTrue(waitFor(5) { first.eventQueue!!.size() == 1 && bodies().isNotEmpty() })
        // Ending this tracker's thread means only its queue file can carry n = 2 on to the later
        // tracker.
        first.handler!!.looper.quit()

        server.setFailing("/event", false)
        val later = GlossomAdsEventTracker()
        later.sendEvent(url, JSONObject().put("n", 3))
        assertTrue(waitFor(10) { bodies().map { it.optInt("n") }.containsAll(listOf(2, 3)) })
    }

    @Test
    fun retriesBackOffAndEndInTheFailedQueue() {
        server.setFailing("/event", true)
        val failed = GlossomAdsFailedEventTracker()
        val tracker = GlossomAdsEventTracker()
        // Events that use up their retries are handed to the failed tracker through this listener.
        tracker.setGlossomAdsEventListener(AdfurikunEventTracker.EventListener(failed))
        val start = SystemClock.uptimeMillis()
        tracker.sendEvent(url, JSONObject().put("event", JSONObject()))
        assertTrue(waitFor(30) { failed.eventQueue!!.size() == 1 })
        // five tries, 0, 2, 4 and 6 s apart
        assertTrue(SystemClock.uptimeMillis() - start >= 12000)
        assertEquals(listOf(0, 1, 2, 3, 4), bodies().map { it.getJSONObject("event").getJSONObject("status").getInt("retry_count") })
        val queued = failed.eventQueue!!.peek()!!
        // The retry count is stored as a string.
        assertEquals("4", queued.getString("retryCount"))
        assertTrue(queued.has("next_retry_time"))
        // the failed tracker holds it until then (an hour by default)
        pass(2000)
        // Still five bodies: nothing is resent within these 2 s.
        assertEquals(5, bodies().size)
    }

    @Test
    fun failedQueueWaitsItsRetryTimeAndDropsAfterRetryCountForRemove() {
        FileUtil.saveResendMinInterval(1)
        FileUtil.saveRetryCountForRemove(6)
        server.setFailing("/event", true)
        val first = GlossomAdsFailedEventTracker()
        // Queued with retry count 5, so one more failed try reaches the remove count of 6.
        first.enqueue(url, "app9", 5, "{\"n\":5}", 0)
        // its times count from when the tracker's thread has queued it
        assertTrue(waitFor(5) { first.eventQueue!!.size() == 1 })
        pass(500)
        // Held, not sent, while the first tracker lives.
        assertTrue(bodies().isEmpty())
        first.handler!!.looper.quit()

        pass(700)
        val later = GlossomAdsFailedEventTracker()
        // sent at once on this start, retried once, and dropped at its sixth try
        assertTrue(waitFor(10) { bodies().size == 2 && later.eventQueue!!.size() == 0 })
        pass(2000)
        // No third send after the drop.
        assertEquals(2, bodies().size)
    }

    @Test
    fun aRetryFailingWhileOfflineLetsTheNextEventSendBoth() {
        server.setFailing("/event", true)
        val tracker = GlossomAdsEventTracker()
        tracker.sendEvent(url, JSONObject().put("n", 1))
        // two tries failed, the third waits 2 s: the network goes before it
        assertTrue(waitFor(5) { tracker.getRetryCount() == 2 })
        val network = shadowOf(AdfurikunSdk.appContext!!.getSystemService(ConnectivityManager::class.java))
        // Turns off the default network as seen through the shadow ConnectivityManager.
        network.setDefaultNetworkActive(false)
        assertTrue(waitFor(5) { bodies().size == 3 })
        pass(500)
        network.setDefaultNetworkActive(true)
        server.setFailing("/event", false)
        tracker.sendEvent(url, JSONObject().put("n", 2))
        // The retried n = 1 reaches the server before n = 2.
        assertTrue(waitFor(30) { bodies().map { it.optInt("n") }.takeLast(2) == listOf(1, 2) })
    }

    @Test
    fun discardedQueueOverItsLimitKeepsItsRemainingShare() {
        FileUtil.saveEventMaxQueueingSize(3)
        FileUtil.saveRemainQueuePercentage(30)
        val tracker = GlossomAdsEventTracker()
        for (n in 1..4) tracker.addDiscardedEvent(JSONObject().put("n", n).toString())
        // Runs the tracker's own looper so that all four adds are handled before the check.
        shadowOf(tracker.handler!!.looper).idle()
        // at four events, 30% of them (one) stays
        assertEquals(1, tracker.discardedQueue!!.size())
    }

    @Test
    fun queueOverItsLimitSplitsToABackupFile() {
        FileUtil.saveEventMaxQueueingSize(3)
        server.setFailing("/event", true)
        val tracker = GlossomAdsEventTracker()
        // the first is sent, the other four queued: at four the newer half moves to a backup
        for (n in 1..5) tracker.sendEvent(url, JSONObject().put("n", n))
        assertTrue(waitFor(5) { GlossomAdsUtils.getEventFileCount("event") == 2 })
        // Stored entries keep their body under pramString. The two oldest queued events, 2 and 3,
        // stay; 4 and 5 went to the backup file.
        assertEquals(listOf(2, 3), tracker.eventQueue!!.map { JSONObject(it.getString("pramString")).getInt("n") })
    }
}
