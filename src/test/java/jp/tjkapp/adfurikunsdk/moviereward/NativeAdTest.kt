/*
 * Checks native ad loading and playback through AdfurikunNativeAd against a server with two
 * frames: "native" weights the in-house entry (9998) 2 against AMoAd (6050) 1, and "nofill"
 * weights AMoAd, with a nofill sid, 2 against in-house 1. Each test gets a fresh ScreenAds, and
 * the listeners below append to its events list. load waits with the main clock held; show and the
 * tests then wait with the clock moving 100 ms per failed check, so timed image steps run.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Native ads, in-house (9998) and AmoAd native video, with their clicks. */
@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private lateinit var ads: ScreenAds
    private var info: AdfurikunNativeAdInfo? = null

    @Before
    fun setUp() {
        ads = ScreenAds(CONFIG)
    }

    @After
    fun tearDown() = ads.stop()

    // Waits with the main thread's clock going 100 ms a step
    private fun waitFor(condition: () -> Boolean) = ads.waitFor { condition().also { if (!it) ads.advance(100) } }

    /**
     * Both listeners are set before load is called, so callbacks from load find them; the ad is
     * returned for show.
     */
    private fun load(appId: String) = AdfurikunNativeAd(ads.host, appId, 320, 180).apply {
        setAdfurikunNativeAdLoadListener(object : AdfurikunNativeAdLoadListener {
            // Keys the event by network, so an in-house load reads "loaded 9998" and an AMoAd one
            // "loaded 6050".
            override fun onNativeAdLoadFinish(data: AdfurikunNativeAdInfo?, appId: String?) { info = data; ads.events += "loaded ${data?.adNetworkKey}" }
            override fun onNativeAdLoadError(error: AdfurikunMovieError, appId: String?) { ads.events += "error" }
        })
        setAdfurikunNativeAdVideoListener(object : AdfurikunNativeAdVideoListener {
            override fun onNativeAdViewPlayStart(appId: String?) { ads.events += "start" }
            override fun onNativeAdViewPlayFinish(appId: String?, isVideoAd: Boolean) { ads.events += "finish" }
            override fun onNativeAdViewPlayFail(appId: String?, error: AdfurikunMovieError) { ads.events += "fail" }
            override fun onNativeAdViewClicked(appId: String?) { ads.events += "click" }
        })
        load()
        // in real time: the configuration's 15 s timeout runs on the clock waitFor moves
        ads.waitFor { ads.events.isNotEmpty() }
    }

    /**
     * Attached before play, as the AMoAd video view starts only once it is in a window.
     */
    private fun AdfurikunNativeAd.show() {
        ads.host.addContentView(getNativeAdView(), ViewGroup.LayoutParams(-2, -2))
        play()
        waitFor { "start" in ads.events }
    }

    /**
     * Pops the next intent started by the application; null when none, and each intent is read
     * once.
     */
    private fun browserUrl(): String? = shadowOf(ads.host.application).nextStartedActivity?.dataString

    @Test
    fun theInHouseAdLoadsFirstAndPlaysItsImagesToTheFinish() {
        val ad = load("native")
        // Though the entry holds two images, its info is expected to report "Movie".
        assertEquals("Movie", info!!.mediaTypeStatus)
        ad.show()
        waitFor { "finish" in ads.events }
        assertEquals(listOf("loaded 9998", "start", "finish"), ads.events)
    }

    @Test
    fun aClickBeforeTheFinishIsIgnoredAndAfterItOpensTheLandingPage() {
        val ad = load("native")
        ad.show()
        val image = info!!.nativeAdWorker!!.getNativeAdView() as ViewGroup
        image.getChildAt(0).performClick()
        assertNull(browserUrl())
        waitFor { "finish" in ads.events }
        image.getChildAt(0).performClick()
        assertEquals("https://example.com/lp", browserUrl())
        // The click also reaches the listener, and the server sees a /rec/click request.
        waitFor { "click" in ads.events && ads.server.requests.any { it.contains("/rec/click") } }
    }

    @Test
    fun theDailyFrequencyCapStopsTheInHouseLoadAndAmoAdPlays() {
        // One recorded play of n1 meets playback_frequency 1, so no in-house content is fetched
        // and AMoAd loads.
        FileUtil.incrementInHouseAdFrequency("n1")
        load("native").show()
        assertEquals(listOf("loaded 6050", "start"), ads.events.take(2))
        assertTrue(ads.server.requests.none { it.contains("/content/") })
    }

    @Test
    fun anAmoAdNoFillFallsToTheNextNetwork() {
        // The nofill1 sid makes the AMoAd stub answer empty, and the in-house entry at weight 1
        // loads without any error event.
        load("nofill")
        assertEquals(listOf("loaded 9998"), ads.events)
    }

    @Test
    fun theSoundIconFlipsTheMuteToggle() {
        val ad = AdfurikunInHouseNativeAd(ads.host, 320, 180)
        // Built with no load; child 2 of its main view is the sound icon.
        val icon = (ad.getMainView() as ViewGroup).getChildAt(2)
        icon.performClick()
        assertTrue(ad.isToggled)
        icon.performClick()
        assertFalse(ad.isToggled)
    }

    companion object {
        private const val IN_HOUSE = """{"adnetwork_key": "9998", "user_ad_id": "n1", "weight": {"ja": %d}, "param": {"ja": ["{server}/content/image1.png",
            "{server}/content/image2.png"], "close_sec": "1", "playback_frequency": "1", "lp_url": "https://example.com/lp"}}"""
        /**
         * %d fills the weight and %s the sid; a sid starting with nofill makes the AMoAd stubs
         * answer empty.
         */
        private const val AMOAD = """{"adnetwork_key": "6050", "user_ad_id": "a1", "weight": {"ja": %d}, "param": {"sid": "%s"}}"""
        private val CONFIG = """{
            "native": {"result": "ok", "banner_kind": 3, "settings": [${IN_HOUSE.format(2)}, ${AMOAD.format(1, "sid1")}]},
            "nofill": {"result": "ok", "banner_kind": 3, "settings": [${AMOAD.format(2, "nofill1")}, ${IN_HOUSE.format(1)}]}
        }"""
    }
}
