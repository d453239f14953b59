/*
 * Tests the RTB video screen, AdfurikunRTBAd, for one frame whose param holds a 160x90 video, a
 * static end card, an opt-out image, tracking URLs with macros and a beacon URL. Screen tests load
 * and open the frame, give the TextureView a surface and advance the main clock; the server's
 * request log then shows which tracking GETs and beacon POSTs went out. The end-card test inflates
 * the layout alone and calls RtbEndCardView's setup and WebViewClient directly.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import jp.tjkapp.adfurikunsdk.moviereward.rtb.AdfurikunRTBAd
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbEndCard
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbEndCardView
import jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon.AdfurikunRTBBeaconTracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The RTB video ad on its screen, with its end card, skip dialog, tracking and beacons. */
@RunWith(RobolectricTestRunner::class)
class RtbAdTest {
    private lateinit var ads: ScreenAds

    @Before
    fun setUp() {
        ads = ScreenAds(CONFIG)
    }

    // The RTB trackers outlive the test, and Robolectric drops their queued work after it: a send
    // cut off by the server's stop would hold the next test's sends behind it
    @After
    fun tearDown() {
        // Each pass idles both trackers' own loopers so their queued sends run, and stops once
        // neither has a URL pending or events queued.
        ads.waitFor {
            listOf(AdfurikunRTBBeaconTracker.beaconTracker, AdNetworkWorker_Rtb.trackingTracker).all {
                shadowOf(it.handler!!.looper).idle()
                it.getUrl() == null && it.eventQueue!!.size() == 0
            }
        }
        ads.stop()
    }

    /**
     * Log entries start with method and path, so a prefix such as GET /track/start finds the first
     * matching request, or null.
     */
    private fun requested(path: String) = ads.server.requests.firstOrNull { it.startsWith(path) }

    @Test
    fun playsToTheEndCardWithTrackingAndBeacons() {
        val ad = ads.open(ads.load("rtb"), AdfurikunRTBAd::class.java)
        // Its image was downloaded with the frame, so the opt-out link shows.
        assertEquals(View.VISIBLE, ad.view(R.id.iv_rtb_opt_out).visibility)
        ads.showTexture(ad.textureView!!)
        // The video is 2000 ms long in ScreenAds, so 3000 ms ends it and brings up the end card.
        ads.advance(3000)
        assertEquals(View.VISIBLE, ad.endCardView!!.visibility)
        ads.waitFor { requested("GET /track/complete") != null && requested("POST /beacon") != null }
        // the macros are filled: an 8-digit cache buster and the time
        assertTrue(Regex("""cb=\d{8}&ts=\d{4}-\d\d-\d\dT""").containsMatchIn(requested("GET /track/start")!!))
        // No close event: the screen stays on its end card.
        assertEquals(listOf("prepared rtb", "start", "finish"), ads.events)
    }

    @Test
    fun theSkipDialogResumesOnCancelAndSkipsAndClosesOnOk() {
        val mediator = ads.load("rtb")
        // without its downloaded image the opt-out link is not offered
        AdfurikunAdDownloadManager.getAdDownloadPath("rtb", false).listFiles()!!.filter { it.name.endsWith(".png") }.forEach { it.delete() }
        val ad = ads.open(mediator, AdfurikunRTBAd::class.java)
        assertEquals(View.GONE, ad.view(R.id.iv_rtb_opt_out).visibility)
        ads.showTexture(ad.textureView!!)
        // 500 ms in, the 2000 ms video is still playing.
        ads.advance(500)
        val close = ad.view(R.id.iv_rtb_close)
        // Close mid-video pauses playback and shows the skip dialog.
        close.performClick()
        assertFalse(ad.mediaPlayer!!.isPlaying)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // One 100 ms step after Cancel, and playback is running again.
        ads.advance(100)
        assertTrue(ad.mediaPlayer!!.isPlaying)
        close.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // OK then finishes the screen, sends the skip tracker and closes for the host.
        ads.advance(100)
        assertTrue(ad.isFinishing)
        ads.waitFor { requested("GET /track/skip") != null && "close" in ads.events }
    }

    @Test
    fun anEndCardThatFailsToLoadShowsTheErrorText() {
        val view = LayoutInflater.from(ads.host).inflate(R.layout.adfurikun_rtb_ad, null).findViewById<RtbEndCardView>(R.id.rtb_end_card)!!
        // A static card pointed at an image file that does not exist.
        view.setup(RtbEndCard(resourceType = "StaticResource").apply { dlImagePath = File("missing.png") })
        val error = view.getChildAt(view.childCount - 1) as TextView
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(ads.host.getString(R.string.adfurikun_rtb_endcard_error_message_ja), error.text)

        // on an HTML card, only the page itself failing shows the error text
        val html = LayoutInflater.from(ads.host).inflate(R.layout.adfurikun_rtb_ad, null).findViewById<RtbEndCardView>(R.id.rtb_end_card)!!
        var errors = 0
        // Counts calls of errorCallback to check it fires once, on the main-frame error only.
        html.setup(RtbEndCard(resourceType = "HTMLResource", resource = "<img src='missing.png'>"), errorCallback = { errors++ })
        val webView = html.getChildAt(0) as WebView
        val client = shadowOf(webView).webViewClient
        // An error for a subresource, such as the card's img, leaves the page shown and the
        // callback uncalled.
        client.onReceivedError(webView, request(false), null)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(0, errors)
        // A main-frame error hides the page and calls errorCallback once.
        client.onReceivedError(webView, request(true), null)
        assertEquals(View.GONE, webView.visibility)
        assertEquals(1, errors)
    }

    /**
     * A bare request for the client's error callback; only isForMainFrame varies.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://example.com/")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    companion object {
        /**
         * The start URL's [CACHEBUSTING] and [TIMESTAMP] macros are what the first test finds
         * filled; the video size matches the 160x90 that showTexture reports.
         */
        private const val PARAM = """
            "video": {"media": {"high": {"url": "{server}/content/video.mp4", "width": 160, "height": 90}}, "click": "https://example.com/video"},
            "endcard": {"resource_type": "StaticResource", "resource": "{server}/content/endcard.png", "click": "https://example.com/endcard"},
            "optout": {"img_url": "{server}/content/optout.png", "url": "https://example.com/optout"},
            "tracking": {"start": ["{server}/track/start?cb=[CACHEBUSTING]&ts=[TIMESTAMP]"], "complete": ["{server}/track/complete"], "skip": ["{server}/track/skip"]},
            "beacon_url": "{server}/beacon""""
        private const val CONFIG = """{"rtb": {"result": "ok", "banner_kind": 1,
            "settings": [{"adnetwork_key": "9997", "user_ad_id": "r1", "weight": {"ja": 1}, "param": {$PARAM}}]}}"""
    }
}
