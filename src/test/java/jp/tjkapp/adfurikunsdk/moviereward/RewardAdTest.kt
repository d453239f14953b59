/*
 * Tests the in-house reward screen, AdfurikunRewardAd, loaded through MovieMediator from a server
 * with three single-entry frames: images with a landing page, the same images capped at one play,
 * and a video with an end card. ads.load waits for the prepare callback, ads.open plays the
 * mediator and builds the screen from the intent the host was asked to start, and ads.advance
 * moves the main clock so countdowns run. The last two tests drive AdfurikunAdDownloadManager
 * directly.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The in-house reward ad downloaded from the stand-in and shown on its screen. */
@RunWith(RobolectricTestRunner::class)
class RewardAdTest {
    private lateinit var ads: ScreenAds

    @Before
    fun setUp() {
        ads = ScreenAds(CONFIG)
    }

    @After
    fun tearDown() = ads.stop()

    /**
     * First child of fl_main_content: clicked as the ad in the image tests and cast to TextureView
     * for the video.
     */
    private fun AdfurikunRewardAd.content(): View = (view(R.id.fl_main_content) as ViewGroup).getChildAt(0)

    private fun browserUrl(): String? = shadowOf(ads.host).nextStartedActivity?.dataString

    @Test
    fun imageAndVideoAdsPlayThroughCountdownToClose() {
        val images = ads.open(ads.load("images"), AdfurikunRewardAd::class.java)
        // 3000 ms passes the images frame's close_sec of 2, so the close button is visible.
        ads.advance(3000)
        images.view(R.id.fl_close_button).run {
            assertEquals(View.VISIBLE, visibility)
            performClick()
        }
        ads.waitFor { "close" in ads.events }
        assertTrue(images.isFinishing)

        val video = ads.open(ads.load("video"), AdfurikunRewardAd::class.java)
        // ScreenAds reports every video as 2000 ms long, so once the surface is given, 3000 ms
        // runs it to its end card.
        ads.showTexture(video.content() as TextureView)
        ads.advance(3000)
        assertEquals(View.VISIBLE, video.view(R.id.iv_end_card).visibility)
        video.view(R.id.fl_close_button).performClick()
        ads.waitFor { ads.events.count { it == "close" } == 2 }
        // Prepare events come from load and are dropped; each ad then starts, finishes and closes
        // in turn.
        assertEquals(listOf("start", "finish", "close", "start", "finish", "close"), ads.events.filter { !it.startsWith("prepared") })
    }

    @Test
    fun clicksCountOnlyAfterFinishAndCloseTheAdBeforeTheLandingPage() {
        val ad = ads.open(ads.load("images"), AdfurikunRewardAd::class.java)
        ad.content().performClick()
        assertNull(browserUrl())
        ads.advance(3000)
        ad.content().performClick()
        // After the countdown the click finishes the screen and opens lp_url; this frame sets
        // ad_close_before_transition to 1.
        assertTrue(ad.isFinishing)
        assertEquals("https://example.com/lp", browserUrl())
    }

    @Test
    fun aMissingFileFailsSetupAndCloses() {
        val mediator = ads.load("images")
        assertTrue(mediator.play())
        // Files are deleted after play but before the screen is built, so its setup finds none.
        AdfurikunAdDownloadManager.getAdDownloadPath("rewardad", false).listFiles()!!.forEach { it.delete() }
        val ad = Robolectric.buildActivity(AdfurikunRewardAd::class.java, shadowOf(ads.host).nextStartedActivity).setup().get()
        assertTrue(ad.isFinishing)
        ads.waitFor { "close" in ads.events }
        // No start: the host hears the prepare, a failure and the close.
        assertEquals(listOf("prepared images", "failed", "close"), ads.events)
    }

    @Test
    fun theDailyFrequencyCapStopsThePreload() {
        FileUtil.incrementInHouseAdFrequency("capped")
        ads.load("capped")
        // One recorded play meets playback_frequency 1, so the preload fails and no content is
        // requested.
        assertEquals(listOf("prepareFailure capped"), ads.events)
        assertTrue(ads.server.requests.none { it.contains("/content/") })
    }

    @Test
    fun theCacheEvictsTheOldestBeyondItsCount() {
        val dir = AdfurikunAdDownloadManager.getAdDownloadPath("cache").apply { mkdirs() }
        // Modification times of 100000, 200000 and 300000 ms make 1.png the oldest.
        val files = (1..3).map { File(dir, "$it.png").apply { writeText("$it"); setLastModified(it * 100000L) } }
        // With a count of 2, init keeps the two newest files and deletes 1.png.
        AdfurikunAdDownloadManager("cache").init(null, null, 2)
        assertEquals(listOf(false, true, true), files.map { it.exists() })
    }

    @Test
    fun aDownloadCutOffLeavesNoPartOfItsFileAndNamesTakeTheExtensionOfTheLastSegment() {
        // The suffix comes from the last path segment only: "video" has no dot, so it is empty
        // despite the dots in 127.0.0.1.
        assertEquals("", AdfurikunAdDownloadManager.getFileExtensionSuffix("http://127.0.0.1/content/video"))
        val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            socket.accept().use {
                val request = it.getInputStream().bufferedReader()
                while (request.readLine().isNotEmpty()) { }
                // Announces a chunk of 0x100, that is 256 bytes, sends 4 and closes, so the body
                // ends short.
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\npart".toByteArray())
            }
        }
        val finished = CountDownLatch(1)
        val manager = AdfurikunAdDownloadManager("cut")
        manager.init(object : AdfurikunAdDownloadManager.Listener {
            override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) = finished.countDown()
        }, null, null)
        manager.startDownload("http://127.0.0.1:${socket.localPort}/content/video.mp4")
        assertTrue(finished.await(10, TimeUnit.SECONDS))
        socket.close()
        // Nothing, whole or partial, is left under cut.
        assertEquals(0, AdfurikunAdDownloadManager.getAdDownloadPath("cut").list()!!.size)
    }

    companion object {
        private fun frame(param: String) = """{"result": "ok", "banner_kind": 1,
            "settings": [{"adnetwork_key": "9998", "user_ad_id": "%s", "weight": {"ja": 1}, "param": {$param}}]}"""

        private val IMAGES = """"ja": ["{server}/content/image1.png", "{server}/content/image2.png"], "close_sec": "2""""
        private val CONFIG = """{
            "images": ${frame("$IMAGES, \"lp_url\": \"https://example.com/lp\", \"ad_close_before_transition\": \"1\"").format("images")},
            "capped": ${frame("$IMAGES, \"playback_frequency\": \"1\"").format("capped")},
            "video": ${frame(""""is_image_contents": "0", "ja": ["{server}/content/video.mp4"], "endcard_image_url_ja": "{server}/content/endcard.png"""").format("video")}
        }"""
    }
}
