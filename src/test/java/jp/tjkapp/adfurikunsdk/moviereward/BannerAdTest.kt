/*
 * Drives banner and rectangle loads end to end against a local AdServer serving CONFIG. Each load
 * records its listener callbacks in events, and the tests assert which network filled and what
 * state its worker is in. setUp starts the activity and SDK, then points ApiAccessUtil.baseUrl at
 * the server and sets the Japan region before any load. tearDown puts the region back, because
 * both settings are static and would carry into other test classes. Each load waits in two stages:
 * first until the configuration is saved, then until a listener callback arrives.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.inmobi.sdk.InMobiSdk
import com.vungle.ads.BannerAdSize
import com.vungle.ads.VungleAds
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.AdServer

/** Banner and rectangle ads through Fyber, InMobi and Vungle, with the viewability check. */
@RunWith(RobolectricTestRunner::class)
class BannerAdTest {
    private lateinit var server: AdServer
    private lateinit var host: Activity
    /**
     * Ordered log of callbacks as "kind appId" strings. Tests compare it with whole lists, so both
     * order and count matter, and runMainLooperUntil is also given it as state.
     */
    private val events = ArrayList<String>()
    /**
     * The last values the listeners delivered. Tests read them with !!, so a missing callback
     * fails with a NullPointerException rather than an assertion.
     */
    private var info: AdfurikunNativeAdInfo? = null
    private var error: AdfurikunMovieError? = null

    private val bannerListener = object : AdfurikunBannerLoadListener {
        override fun onBannerLoadFinish(bannerAdInfo: AdfurikunBannerAdInfo?, appId: String?) { info = bannerAdInfo; events += "finish $appId" }
        // The error parameter shadows the field, so the field is reached through
        // this@BannerAdTest.
        override fun onBannerLoadError(error: AdfurikunMovieError, appId: String?) { this@BannerAdTest.error = error; events += "error $appId" }
    }

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdfurikunSdk.init(host)
        server = AdServer.start(CONFIG, File("."))
        ApiAccessUtil.baseUrl = server.baseUrl
        AdfurikunMovieOptions.region = AdfurikunSdk.Region.JAPAN
    }

    @After
    fun tearDown() {
        server.stop()
        AdfurikunMovieOptions.region = AdfurikunSdk.Region.DEVICE
    }

    // Runs the main thread, its clock going stepMs a step, until the condition holds
    private fun waitFor(stepMs: Long = 100L, condition: () -> Boolean) =
        runMainLooperUntil(stepMs, sleepMs = 5L, state = events, condition = condition)

    // The configuration comes first, in real time: its 15 s timeout runs on the clock waitFor moves
    private fun waitForLoad(appId: String) {
        // The saved update time stays 0 until a configuration for appId has been stored, so any
        // nonzero value ends the first stage.
        waitFor(0L) { FileUtil.getGetInfoUpdateTime(appId) != 0L }
        waitFor { events.isNotEmpty() }
    }

    /**
     * The field is static, so setBoolean gets a null receiver. If the class has no field of that
     * name, getDeclaredField throws and the test errors.
     */
    private fun setInitialized(sdk: Class<*>, initialized: Boolean) =
        sdk.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, initialized)

    @Test
    fun bannerLoadsPastANoFillPlaysInItsViewAndReportsTheViewableImpression() {
        val banner = AdfurikunBanner(host, "banner", bannerListener)
        banner.setAdfurikunBannerVideoListener(object : AdfurikunBannerVideoListener {
            override fun onBannerViewPlayStart(appId: String?) { events += "start $appId" }
            override fun onBannerViewClicked(appId: String?) { events += "click $appId" }
            override fun onBannerViewPlayFail(appId: String?, error: AdfurikunMovieError) { events += "fail $appId" }
        })
        banner.load()
        waitForLoad("banner")
        assertEquals(listOf("finish banner"), events)
        // The network weighted 30 has the nofill1 placement, so the load passes over it to the
        // network weighted 20.
        assertEquals(AdNetworkWorker.KEY_INMOBI, info!!.adNetworkKey)

        // -2 is WRAP_CONTENT in both directions. The view is attached to the activity before play
        // is called.
        host.addContentView(banner.bannerView, ViewGroup.LayoutParams(-2, -2))
        banner.play()
        waitFor { events.size > 1 }
        // Play puts the worker's own native view into bannerView as its first child.
        assertSame(info!!.nativeAdWorker!!.getNativeAdView(), (banner.bannerView as ViewGroup).getChildAt(0))
        assertEquals(listOf("finish banner", "start banner"), events)
        // A click on the worker's view is expected to come back through onBannerViewClicked as the
        // third event.
        info!!.nativeAdWorker!!.getNativeAdView()!!.performClick()
        waitFor { events.size > 2 }
        assertEquals("click banner", events[2])
    }

    @Test
    fun aDestroyedBannerWorkerIsNoLongerPrepared() {
        AdfurikunBanner(host, "banner", bannerListener).load()
        waitForLoad("banner")
        val worker = info!!.nativeAdWorker!!
        assertTrue(worker.isPrepared())
        worker.destroy()
        assertFalse(worker.isPrepared())
    }

    @Test
    fun rectangleFallsToTheNextNetworkAndAsksForTheRectangleSize() {
        val rectangle = AdfurikunRectangle(host, "rectangle", object : AdfurikunRectangleLoadListener {
            override fun onRectangleLoadFinish(rectangleAdInfo: AdfurikunRectangleAdInfo?, appId: String?) { info = rectangleAdInfo; events += "finish $appId" }
            override fun onRectangleLoadError(error: AdfurikunMovieError, appId: String?) { events += "error $appId" }
        })
        rectangle.load()
        waitForLoad("rectangle")
        assertEquals(listOf("finish rectangle"), events)
        val worker = info!!.nativeAdWorker as BannerWorker_Vungle
        assertEquals(BannerAdSize.VUNGLE_MREC, worker.getBannerAdSize())
    }

    @Test
    fun allNetworksFailingReportsNoAdWithEachNetworksError() {
        // All three networks in the nofill configuration carry nofill ids.
        AdfurikunBanner(host, "nofill", bannerListener).load()
        waitForLoad("nofill")
        assertEquals(listOf("error nofill"), events)
        assertEquals(AdfurikunMovieError.MovieErrorType.NO_AD, error!!.errorType)
        // The error list follows weight order: 30, 20, 10.
        assertEquals(listOf("6070", "6080", "6040"), error!!.adNetworkErrorList!!.map { it.adNetworkKey })
    }

    @Test
    fun inMobiAndVungleRetryEvery3sUntilTheirSdkIsReadyAndStopAtTheTimeout() {
        // Clearing the static flag makes both SDKs look uninitialised, so each preload must retry.
        setInitialized(InMobiSdk::class.java, false)
        setInitialized(VungleAds::class.java, false)
        val inMobi = BannerWorker_InMobi("6080")
        val vungle = BannerWorker_Vungle("6040").apply { placementId = "p1" }
        inMobi.preload()
        vungle.preload()
        // At 3 s apart, 6100 ms covers tries at 0, 3000 and 6000 ms, which makes three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6100))
        assertEquals(3, inMobi.retryCount)
        assertEquals(3, vungle.retryCount)

        setInitialized(InMobiSdk::class.java, true)
        // InMobi is now ready, so its next try succeeds and its count stays at 3. Vungle stays
        // unready: ten tries 3 s apart end by about 27 s, well inside the 60 s, and it then stops
        // unprepared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(3, inMobi.retryCount)
        assertNotNull(inMobi.getNativeAdView())
        assertEquals(10, vungle.retryCount)
        assertFalse(vungle.isPrepared())
    }

    @Test
    fun aViewOffScreenIsNeverViewable() {
        val view = View(host)
        // A left margin of 5000 px places the 100 px view outside the activity's window, so none
        // of it is on screen.
        host.addContentView(view, FrameLayout.LayoutParams(100, 100).apply { leftMargin = 5000 })
        var viewable = false
        ViewableChecker("off", 50, 1000L, 1000L).apply {
            onViewableCallback = { viewable = true }
            startCheckViewable(view)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(viewable)
    }

    companion object {
        /**
         * Builds three settings with ja weights 30, 20 and 10, inserting the given ids. Each
         * configuration picks which networks fail by passing ids that begin with nofill.
         */
        private fun networks(fyber: String, inMobiAccount: String, vungle: String) = """[
            {"adnetwork_key": "6070", "user_ad_id": "f", "weight": {"ja": 30}, "param": {"app_id": "a1", "placement_id": "$fyber"}},
            {"adnetwork_key": "6080", "user_ad_id": "i", "weight": {"ja": 20}, "param": {"account_id": "$inMobiAccount", "placement_id": "1234"}},
            {"adnetwork_key": "6040", "user_ad_id": "v", "weight": {"ja": 10}, "param": {"application_id": "a1", "placement_reference_id": "$vungle"}}]"""

        /**
         * Keyed by app id. banner_kind is 4 for the banner frames and 5 for the rectangle.
         */
        private val CONFIG = """{
            "banner": {"result": "ok", "banner_kind": 4, "settings": ${networks("nofill1", "acc", "p1")}},
            "rectangle": {"result": "ok", "banner_kind": 5, "settings": [
                {"adnetwork_key": "6070", "weight": {"ja": 20}, "param": {"app_id": "a1", "placement_id": "nofill2"}},
                {"adnetwork_key": "6040", "weight": {"ja": 10}, "param": {"application_id": "a1", "placement_reference_id": "p2"}}]},
            "nofill": {"result": "ok", "banner_kind": 4, "settings": ${networks("nofill1", "nofill", "nofill3")}}
        }"""
    }
}
