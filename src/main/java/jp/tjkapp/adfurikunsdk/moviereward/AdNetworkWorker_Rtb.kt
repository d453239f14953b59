package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import java.io.File
import jp.tjkapp.adfurikunsdk.moviereward.rtb.AdfurikunRTBAd
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbContent
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbEndCard
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbExtOptOut
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbTrackingEventType
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbVideo
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.beacon.AdfurikunRTBBeaconTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking.GlossomAdsFailedRTBTrackingTracker
import jp.tjkapp.adfurikunsdk.moviereward.tracker.rtb.tracking.GlossomAdsRTBTrackingTracker
import org.json.JSONObject

/**
 * RTB video ad: its content comes from the network's params ("video", "endcard", "optout",
 * "tracking", "beacon_url"); the video, the static end card and the opt-out icon are downloaded,
 * and the ad is prepared once the video is on the device. It plays on AdfurikunRTBAd, and each
 * event of the screen is sent to the event's tracking URLs and to the beacon URL.
 */
internal class AdNetworkWorker_Rtb(override val adNetworkKey: String) : ContentAdNetworkWorker(AdfurikunRTBAd::class.java) {
    override val adNetworkName = "RTB"
    var rtbContent: RtbContent? = null
    var videoFile: File? = null

    override fun isProvideTestMode(): Boolean = false

    override fun initWorker() {
        val params = extras
        val tracking = try {
            JSONObject(params?.getString(KEY_TRACKING) ?: "{}")
        } catch (e: Exception) {
            null
        }
        rtbContent = RtbContent(
            RtbVideo.getRtbVideo(params?.getString(KEY_VIDEO)),
            params?.getString(KEY_END_CARD)?.let { RtbEndCard.getRtbEndCard(it) },
            params?.getString(KEY_OPT_OUT)?.let { RtbExtOptOut.getRtbExtOptOut(it) },
            params?.getString(KEY_BEACON_URL),
            tracking
        ).also { content ->
            contentUrls.addAll(listOfNotNull(content.video?.media?.url, content.endCard?.takeIf { it.resourceType == "StaticResource" }?.resource,
                content.optOut?.imgUrl).filter { it.isNotBlank() })
        }
        playedEventInterval = params?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        initDownloadManager(CONTENT_DIR, false)
    }

    override fun isCheckParams(extras: Bundle?): Boolean = !RtbVideo.getRtbVideo(extras?.getString(KEY_VIDEO)).media?.url.isNullOrBlank()

    override fun isPrepared(): Boolean = !mIsLoading && videoFile?.isFile == true

    override fun preload() {
        if (mIsLoading) {
            return
        }
        videoFile = null
        startDownloads()
    }

    override fun onPrepared() {
        sendTracking(RtbTrackingEventType.LOADED)
    }

    override fun setDownloadedFile(url: String, file: File) {
        val content = rtbContent ?: return
        if (url == content.video?.media?.url) {
            videoFile = file
        }
        content.endCard?.let { if (it.resourceType == "StaticResource" && it.resource == url) it.dlImagePath = file }
        content.optOut?.setDlImagePath(file, url)
    }

    override fun play() {
        AdfurikunRTBAd.adNetworkWorker = this
        super.play()
    }

    /**
     * GETs the event's tracking URLs and POSTs the event's name to the beacon URL.
     */
    fun sendTracking(type: RtbTrackingEventType) {
        val content = rtbContent ?: return
        content.getTrackingUrls(type).forEach { trackingTracker.sendEvent(it) }
        content.beaconUrl?.takeIf { it.isNotBlank() }?.let { AdfurikunRTBBeaconTracker.INSTANCE.sendEvent(it, type.name, mAppId) }
    }

    override fun destroy() {
        super.destroy()
        if (AdfurikunRTBAd.adNetworkWorker === this) {
            AdfurikunRTBAd.adNetworkWorker = null
        }
    }

    companion object {
        const val KEY_VIDEO = "video"
        const val KEY_END_CARD = "endcard"
        const val KEY_OPT_OUT = "optout"
        const val KEY_TRACKING = "tracking"
        const val KEY_BEACON_URL = "beacon_url"
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        const val CONTENT_DIR = "rtb"
        // One tracker (one queue file) for every RTB ad; what keeps failing moves to its failed tracker
        internal val trackingTracker by lazy {
            val failed = GlossomAdsFailedRTBTrackingTracker()
            failed.setGlossomAdsEventListener(AdfurikunEventTracker.EventListener(failed))
            GlossomAdsRTBTrackingTracker().apply { setGlossomAdsEventListener(AdfurikunEventTracker.EventListener(failed)) }
        }
    }
}
