package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Intent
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
internal class AdNetworkWorker_9998(override val adNetworkKey: String) : AdNetworkWorker() {
    override val adNetworkName = "Own Company Ads"
    // 1: the images of the region's list, cycled; otherwise the list's first URL is a video
    // followed by the end card image
    var isImageContents = 1
    var closeSec = DEFAULT_CLOSE_SEC
    var playedEventInterval = 0
    var playbackFrequency = 0
    var lpUrl = ""
    var privacyPolicyUrl = ""
    // 1: the ad closes before its landing page opens
    var adCloseBeforeTransition = 0
    var clickValidTiming = ClickValidTiming.FINISH
    private val contentUrls = ArrayList<String>()
    private var currentIndex = 0
    private var downloadManager: AdfurikunAdDownloadManager? = null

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
            val config = mGetInfo?.adInfo?.adInfoConfig
            downloadManager = AdfurikunAdDownloadManager(CONTENT_DIR, params?.getString(KEY_IS_IN_HOUSE_CONTENTS) == "1").also {
                it.init(downloadListener, config?.inhouseAdEnoughFreeSpace, config?.inhouseAdMaxCacheCount)
            }
        }
    }

    override fun isCheckParams(extras: Bundle?): Boolean = !extras?.getStringArrayList(Util.countryCodeFromRegion).isNullOrEmpty()

    /**
     * Images need at least one file; a video needs the video and, when one is configured, the
     * end card.
     */
    override fun isPrepared(): Boolean {
        val prepared = preparedAdList()?.count { it.isFile } ?: 0
        return !mIsLoading && prepared > 0 && (isImageContents == 1 || prepared == contentUrls.size)
    }

    private val downloadListener = object : AdfurikunAdDownloadManager.Listener {
        override fun onDownloadFinish(response: AdfurikunAdDownloadManager.Response) {
            sendDownloadEvent(response)
            AdfurikunSdk.mainThreadHandler?.post {
                currentIndex++
                processDownloadQueue()
            }
        }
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
        super.preload()
        currentIndex = 0
        manager.prepareAdList.clear()
        AdfurikunSdk.mainThreadHandler?.post { processDownloadQueue() }
    }

    /**
     * Takes the cached file of each URL in turn or downloads it; the listener comes back here
     * after each download, on the main thread.
     */
    private fun processDownloadQueue() {
        val manager = downloadManager ?: return
        while (currentIndex < contentUrls.size) {
            val url = contentUrls[currentIndex]
            if (manager.setupValidAdCacheDownloadedFile(url) == null) {
                manager.startDownload(url)
                return
            }
            currentIndex++
        }
        currentIndex = 0
        mIsLoading = false
        if (isPrepared()) {
            notifyPrepareSuccess()
        } else {
            notifyLoadFail(AdNetworkError(adNetworkKey, null, "content download failure"))
        }
    }

    private fun sendDownloadEvent(response: AdfurikunAdDownloadManager.Response) {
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
        super.play()
        AdfurikunRewardAd.sAdNetworkWorker = this
        AdfurikunSdk.isAdPlaying = true
        try {
            val context = AdfurikunSdk.currentActivity ?: mContext!!
            val intent = Intent(context, AdfurikunRewardAd::class.java)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            failedPlaying(errorMessage = e.toString())
            AdfurikunSdk.releaseAdPlaying()
        }
    }

    fun startPlaying() {
        FileUtil.incrementInHouseAdFrequency(mUserAdId)
        notifyPlayStart()
    }

    fun finishPlaying() {
        isRewarded = true
        notifyFinishPlaying()
    }

    fun failedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        notifyFailedPlaying(errorCode, errorMessage)
    }

    fun adClose() {
        notifyAdClose()
        resetPlayState()
    }

    fun sendPlayedIntervalEvent(sec: Int) {
        AdfurikunEventTracker.sendInfo(null, "played_interval", JSONArray().put(info("played_sec", sec.toString())), adNetworkKey, mGetInfo)
    }

    fun sendApplicationStateEvent(isForeground: Boolean) {
        AdfurikunEventTracker.sendInfo(null, "application_state", JSONArray().put(info("state", if (isForeground) "foreground" else "background")), adNetworkKey, mGetInfo)
    }

    fun sendDisplayedCloseButtonEvent() {
        AdfurikunEventTracker.sendInfo(null, "image_reward_ui", JSONArray().put(info("ui", "close_button")), adNetworkKey, mGetInfo)
    }

    override fun destroy() {
        super.destroy()
        downloadManager?.destroy()
        downloadManager = null
        contentUrls.clear()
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
