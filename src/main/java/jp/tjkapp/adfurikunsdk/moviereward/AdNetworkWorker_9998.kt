package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import java.io.File
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-house reward ad (network key "9998"): downloads its images, or its video and end card, from
 * the URLs of the configuration, is prepared once they are on the device and plays them on
 * AdfurikunRewardAd.
 */
internal class AdNetworkWorker_9998(override val adNetworkKey: String) : ContentAdNetworkWorker(AdfurikunRewardAd::class.java) {
    override val adNetworkName = "Own Company Ads"
    // 1: the images of the region's list, cycled; otherwise the list's first URL is a video
    // followed by the end card image
    var isImageContents = 1
    var closeSec = DEFAULT_CLOSE_SEC
    var playbackFrequency = 0
    var lpUrl = ""
    var privacyPolicyUrl = ""
    // 1: the ad closes before its landing page opens
    var adCloseBeforeTransition = 0
    var clickValidTiming = ClickValidTiming.FINISH

    enum class ClickValidTiming {
        FINISH, ALWAYS
    }

    override fun isProvideTestMode(): Boolean = false

    override fun initWorker() {
        val params = extras
        isImageContents = params?.getString(KEY_IS_IMAGE_CONTENTS)?.toIntOrNull() ?: 1
        params?.getStringArrayList(Util.countryCodeFromRegion)?.takeIf { it.isNotEmpty() }?.let {
            if (isImageContents == 1) contentUrls.addAll(it) else contentUrls.add(it[0])
        }
        val endCardUrl = params?.getString("endcard_image_url_${Util.countryCodeFromRegion}") ?: ""
        if (isImageContents != 1 && endCardUrl.isNotBlank()) {
            contentUrls.add(endCardUrl)
        }
        lpUrl = params?.getString(KEY_LP_URL) ?: ""
        privacyPolicyUrl = params?.getString(KEY_PRIVACY_POLICY_URL) ?: ""
        closeSec = params?.getString(KEY_CLOSE_SEC)?.toIntOrNull()?.takeIf { it > 0 } ?: DEFAULT_CLOSE_SEC
        playedEventInterval = params?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        playbackFrequency = params?.getString(KEY_PLAYBACK_FREQUENCY)?.toIntOrNull() ?: 0
        adCloseBeforeTransition = params?.getString(KEY_AD_CLOSE_BEFORE_TRANSITION)?.toIntOrNull() ?: 0
        clickValidTiming = if (params?.getString(KEY_CLICK_VALID_TIMING)?.toIntOrNull() == 1) ClickValidTiming.ALWAYS else ClickValidTiming.FINISH
        if (contentUrls.isNotEmpty()) {
            initDownloadManager(CONTENT_DIR, params?.getString(KEY_IS_IN_HOUSE_CONTENTS) == "1")
        }
    }

    override fun isCheckParams(extras: Bundle?): Boolean = !extras?.getStringArrayList(Util.countryCodeFromRegion).isNullOrEmpty()

    /**
     * Images need at least one file; a video needs the video and, when one is configured, the
     * end card.
     */
    override fun isPrepared(): Boolean {
        val preparedCount = preparedAdList()?.count { it.isFile } ?: 0
        return !mIsLoading && preparedCount > 0 && (isImageContents == 1 || preparedCount == contentUrls.size)
    }

    override fun preload() {
        if (mIsLoading) {
            return
        }
        if (!checkFrequency()) {
            LogUtil.v("adfurikun", "${logPrefix()} : preload() frequency limit")
            // The result comes later on the main thread, as a network SDK answers
            AdfurikunSdk.mainThreadHandler?.post { notifyLoadFail(AdNetworkError(adNetworkKey, null, "frequency limit")) }
            return
        }
        val manager = downloadManager ?: return
        manager.prepareAdList.clear()
        startDownloads()
    }

    override fun sendDownloadEvent(response: AdfurikunAdDownloadManager.Response) {
        val info = JSONArray()
            .put(info("result", if (response.isSuccess || response.isCached) "OK" else "NG"))
            .put(info("contents_url", response.contentsUrl))
            .put(info("elapsed_time", response.elapsedTime.toString()))
        if (!response.isSuccess && !response.isCached) {
            info.put(info("fail_reason", response.errorMessage))
        }
        AdfurikunEventTracker.sendInfo(null, "image_reward_download", info, adNetworkKey, mGetInfo)
    }

    private fun info(key: String, value: String): JSONObject = JSONObject().put("key", key).put("value", value)

    /**
     * playbackFrequency plays a day per user ad id; 0 means no limit.
     */
    fun checkFrequency(): Boolean {
        if (playbackFrequency == 0) return true
        if (Util.getFrequencyDate().toString() != FileUtil.getInHouseAdLastImpDate()) {
            FileUtil.removeInHouseAdLastImpDate()
            return true
        }
        return FileUtil.getInHouseAdFrequency(mUserAdId) < playbackFrequency
    }

    /**
     * The live list of downloaded files: images, or [video, end card].
     */
    fun preparedAdList(): ArrayList<File>? = downloadManager?.prepareAdList

    override fun play() {
        AdfurikunRewardAd.sAdNetworkWorker = this
        super.play()
    }

    override fun startPlaying() {
        FileUtil.incrementInHouseAdFrequency(mUserAdId)
        super.startPlaying()
    }

    fun sendApplicationStateEvent(isForeground: Boolean) {
        AdfurikunEventTracker.sendInfo(null, "application_state", JSONArray().put(info("state", if (isForeground) "foreground" else "background")), adNetworkKey, mGetInfo)
    }

    fun sendDisplayedCloseButtonEvent() {
        AdfurikunEventTracker.sendInfo(null, "image_reward_ui", JSONArray().put(info("ui", "close_button")), adNetworkKey, mGetInfo)
    }

    override fun destroy() {
        super.destroy()
        if (AdfurikunRewardAd.sAdNetworkWorker === this) {
            AdfurikunRewardAd.sAdNetworkWorker = null
        }
    }

    companion object {
        const val KEY_LP_URL = "lp_url"
        const val KEY_PRIVACY_POLICY_URL = "privacy_url"
        const val KEY_CLOSE_SEC = "close_sec"
        const val KEY_IS_IN_HOUSE_CONTENTS = "is_inhouse_contents"
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        const val KEY_PLAYBACK_FREQUENCY = "playback_frequency"
        const val KEY_IS_IMAGE_CONTENTS = "is_image_contents"
        const val KEY_CLICK_VALID_TIMING = "click_valid_timing"
        const val KEY_AD_CLOSE_BEFORE_TRANSITION = "ad_close_before_transition"
        const val DEFAULT_CLOSE_SEC = 5
        const val CONTENT_DIR = "rewardad"
    }
}
