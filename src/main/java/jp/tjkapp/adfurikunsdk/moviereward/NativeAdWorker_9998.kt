/*
 * Loads house-served ads into a native ad view. initWorker reads settings from the extras bundle
 * and queues content URLs. preload then starts processDownloadQueue, which fetches the URLs one at
 * a time: each finished item, whether already cached or finished by the download listener,
 * advances the shared currentIndex and runs the queue again. When the queue runs out, the worker
 * checks image or movie mode against the number of prepared files and reports load success or
 * failure. Playback, pause, resize and destroy calls are passed to the created view and to the
 * base worker, and a daily frequency cap gates preload.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONArray
import org.json.JSONObject

class NativeAdWorker_9998 : NativeAdWorker() {

    /**
     * Index into contentUrls of the item being fetched. It is reset to 0 when the queue finishes,
     * on preload and on destroy.
     */
    private var currentIndex = 0
    /**
     * 0 means still image (one content plus an optional end card) and 1 means movie. A missing or
     * non-numeric extra gives 1, and any other number makes canShowAd false.
     */
    var isImageContents = 1
    var playedEventInterval = 0
    var playbackFrequency = 0
    var contentsId = ""
    var lpUrl = ""
    var privacyPolicyUrl = ""
    /**
     * A value of zero or less, or an unparsable one, is replaced by DEFAULT_CLOSE_SEC.
     */
    var closeSec = DEFAULT_CLOSE_SEC
    /**
     * Holds content URLs in download order; in image mode the end card, when present, is appended
     * last.
     */
    val contentUrls: ArrayList<String> = arrayListOf()
    var endCardImageUrl = ""
    /**
     * Becomes -1 when the extra is missing or not numeric.
     */
    var skipSec = 0
    var isInHouseContents = 0
    /**
     * Stays null when there are no content URLs, and preload then does nothing.
     */
    private var downloadManager: AdfurikunAdDownloadManager? = null

    // 初回参照時にリスナーを生成する
    private var adDownloadListener: AdfurikunAdDownloadManager.Listener? = null
        get() {
            // Created on first read; because destroy sets it to null, a later read builds a new
            // listener.
            if (field == null) {
                field = object : AdfurikunAdDownloadManager.Listener {
                    override fun onDownloadFinish(result: AdfurikunAdDownloadManager.Response) {

                        if (result.isCached) {
                            // キャッシュ済みの場合
                            sendImageRewardDownloadCache(result.contentsUrl, result.contentFilePath)
                        } else if (result.isSuccess) {
                            // ダウンロード成功のログを送信
                            sendImageRewardDownloadSuccess(result)
                        } else {
                            // ダウンロード失敗のログを送信
                            sendImageRewardDownloadFailed(result)
                        }
                        // Advances whatever the outcome, so a failed download does not stall the
                        // queue; failed items are simply absent from preparedAdList.
                        currentIndex++
                        processDownloadQueue()
                    }
                }
            }
            return field
        }
    /**
     * Only the extra value 1 gives ALWAYS; every other value, or none, gives FINISH.
     */
    var clickValidTiming = ClickValidTiming.FINISH

    private var inHouseNativeAd: AdfurikunInHouseNativeAd? = null

    companion object {
        const val KEY_LP_URL = "lp_url"
        const val KEY_PRIVACY_POLICY_URL = "privacy_url"
        const val KEY_CLOSE_SEC = "close_sec"
        const val KEY_CONTENTS_ID = "contents_id"
        const val KEY_IS_IN_HOUSE_CONTENTS = "is_inhouse_contents"
        const val KEY_SKIP_SEC = "skip_sec"
        const val KEY_PLAYED_EVENT_INTERVAL = "played_event_interval"
        const val KEY_PLAYBACK_FREQUENCY = "playback_frequency"
        const val KEY_IS_IMAGE_CONTENTS = "is_image_contents"
        const val KEY_CLICK_VALID_TIMING = "click_valid_timing"
        const val DEFAULT_CLOSE_SEC = 5

        const val CONTENT_DIR = "rewardad"
    }

    enum class ClickValidTiming {
        FINISH, ALWAYS
    }

    override val adNetworkKey = AdNetworkWorker.KEY_IN_HOUSE
    override val adNetworkName = "Own Company Ads"
    override fun getNativeAdView(): View? = inHouseNativeAd?.getMainView()

    override fun isProvideTestMode(): Boolean = true

    override fun initWorker() {

        LogUtil.d("adfurikun", "${logPrefix()}: init")
        // The state stays INITIALIZING while extras are parsed and is set to NOTHING at the end.
        FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)

        try {
            isImageContents = extras?.getString(KEY_IS_IMAGE_CONTENTS)?.toIntOrNull() ?: 1
        } catch (e: Exception) {}

        // The list is keyed by the region country code. For [a, b, c], image mode queues only a,
        // while movie mode queues all three.
        val contents = extras?.getStringArrayList(Util.countryCodeFromRegion)
        contentUrls.apply {
            if (!contents.isNullOrEmpty()) {
                if (isImageContents == 0) {
                    // 静止画の場合は1つだけダウンロードする
                    add(contents[0])
                } else {
                    addAll(contents)
                }
            }
        }

        // The key is "endcard_image_url_" followed by the same country code, and it falls back to
        // an empty string.
        endCardImageUrl = extras?.getString("endcard_image_url_${Util.countryCodeFromRegion}") ?: ""
        contentsId = extras?.getString(KEY_CONTENTS_ID) ?: ""
        try {
            skipSec = extras?.getString(KEY_SKIP_SEC)?.toIntOrNull() ?: -1
        } catch (e: Exception) {
        }
        try {
            isInHouseContents = extras?.getString(KEY_IS_IN_HOUSE_CONTENTS)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
        }
        lpUrl = extras?.getString(KEY_LP_URL) ?: ""
        privacyPolicyUrl = extras?.getString(KEY_PRIVACY_POLICY_URL) ?: ""

        try {
            closeSec = extras?.getString(KEY_CLOSE_SEC)?.toIntOrNull() ?: DEFAULT_CLOSE_SEC
            // For example, "0" or "abc" gives 5, while "8" gives 8.
            if (closeSec <= 0) {
                closeSec = DEFAULT_CLOSE_SEC
            }
        } catch (e: Exception) {
        }

        try {
            playedEventInterval = extras?.getString(KEY_PLAYED_EVENT_INTERVAL)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
        }

        try {
            playbackFrequency = extras?.getString(KEY_PLAYBACK_FREQUENCY)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
        }

        try {
            // "1" maps to ALWAYS; "2", "x" or a missing value maps to FINISH.
            clickValidTiming = extras?.getString(KEY_CLICK_VALID_TIMING)?.toIntOrNull()?.let {
                when(it) {
                    1 -> ClickValidTiming.ALWAYS
                    else -> ClickValidTiming.FINISH
                }
            } ?: ClickValidTiming.FINISH
        } catch (e: Exception) {
        }

        // エンドカードは静止画の時だけキャッシュする
        if (isImageContents == 0 && !endCardImageUrl.isBlank()) {
            // Appending the end card after the image makes the image-mode queue [image, endcard],
            // matching the two-file check in processDownloadQueue.
            contentUrls.add(endCardImageUrl)
        }

        // コンテンツがある場合だけダウンロードする
        if (contentUrls.isNotEmpty()) {
            // The second argument is true only when isInHouseContents is 1. The free-space and
            // max-cache settings come from the mediator's ad info and may be null.
            downloadManager = AdfurikunAdDownloadManager(CONTENT_DIR, isInHouseContents == 1).also { newDownloadManager ->
                val adInfoConfig = mediator?.mGetInfo?.adInfo?.adInfoConfig
                newDownloadManager.init(
                    adDownloadListener,
                    adInfoConfig?.inhouseAdEnoughFreeSpace,
                    adInfoConfig?.inhouseAdMaxCacheCount
                )
            }
        }

        FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)

    }

    /**
     * Valid only when the region list has at least one entry: a missing or empty list gives size 0
     * and returns false.
     */
    override fun isCheckParams(extras: Bundle?): Boolean {
        val adList = extras?.getStringArrayList(Util.countryCodeFromRegion)
        val movieAdSize = adList?.size ?: 0

        return movieAdSize > 0
    }

    /**
     * The listener callback and preload both enter here. The cached path recurses synchronously
     * while holding the same reentrant lock.
     */
    @Synchronized
    fun processDownloadQueue() {
        if (contentUrls.size > currentIndex) {
            downloadManager?.let { downloadManager ->
                val src = contentUrls[currentIndex]
                // A valid cached file is logged and skipped at once. Otherwise startDownload runs,
                // and the listener advances the queue when it finishes.
                downloadManager.setupValidAdCacheDownloadedFile(src)?.also { validFile ->
                    // キャッシュ済みの場合
                    sendImageRewardDownloadCache(src, validFile)
                    currentIndex++
                    processDownloadQueue()
                } ?: run {
                    downloadManager.startDownload(contentUrls[currentIndex])
                }
            }
        } else {
            // Resetting here lets the next preload start from the first URL.
            currentIndex = 0

            // 広告表示をするか判定
            val canShowAd = if (isImageContents == 0) {
                // 静止画の場合は画像とエンドカードの2つが必要
                preparedAdList().size == 2
            } else {
                // 動画の場合は最低1つ動画があれば再生可能
                isImageContents == 1 && preparedAdList().isNotEmpty()
            }

            if (!canShowAd) {
                notifyLoadFail(AdNetworkError(adNetworkKey))
                return
            }

            // mediaTypeStatus is "Movie" in both image and movie mode.
            val shareAdInfo = AdfurikunNativeAdInfo(this, adNetworkKey, mUserAdId).also {
                it.mediaTypeStatus = "Movie"
            }

            AdfurikunSdk.getAppContext()?.let {
                // The worker is stored in a field on the AdfurikunInHouseNativeAd type rather than
                // on the instance, so it holds whichever worker loaded last.
                AdfurikunInHouseNativeAd.nativeAdWorker = this@NativeAdWorker_9998
                inHouseNativeAd = AdfurikunInHouseNativeAd(
                    it,
                    mediator?.mViewHolder?.width ?: 0,
                    mediator?.mViewHolder?.height ?: 0
                )
                // Success is reported only when the app context exists; otherwise the load fails.
                notifyLoadSuccess(shareAdInfo)
            }?: run {
                notifyLoadFail(AdNetworkError(adNetworkKey))
            }
        }
    }

    /**
     * Builds a key/value record of the finished download. Since the listener increments
     * afterwards, index still holds the item's position. Nothing is tracked when there is no
     * mediator.
     */
    private fun sendImageRewardDownloadSuccess(response: AdfurikunAdDownloadManager.Response) {
        JSONArray().apply {
            put(JSONObject()
                .put("key", "result")
                .put("value", "OK")
            )
            put(JSONObject()
                .put("key", "contents_url")
                .put("value", response.contentsUrl)
            )
            put(JSONObject()
                .put("key", "contents_size")
                .put("value", response.contentsSize.toString())
            )
            put(JSONObject()
                .put("key", "elapsed_time")
                .put("value", response.elapsedTime.toString())
            )
            put(JSONObject()
                .put("key", "download_speed")
                .put("value", response.downloadSpeed.toString())
            )
            put(JSONObject()
                .put("key", "index")
                .put("value", currentIndex.toString())
            )
            AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(response.contentFilePath)?.also {
                put(it)
            }
            mediator?: return
            AdfurikunEventTracker.sendInfo(mediator!!, "image_reward_download", this, adNetworkKey)
        }
    }

    /**
     * The cached record holds only the result, the URL and the cache-file details. It is sent both
     * from the queue and from the listener.
     */
    fun sendImageRewardDownloadCache(contentsUrl: String, contentFilePath: File?) {
        JSONArray().apply {
            put(JSONObject()
                .put("key", "result")
                .put("value", "Cached")
            )
            put(JSONObject()
                .put("key", "contents_url")
                .put("value", contentsUrl)
            )
            AdfurikunAdDownloadManager.convertContentsCacheFileJsonObject(contentFilePath)?.also {
                put(it)
            }
            mediator?: return
            AdfurikunEventTracker.sendInfo(mediator!!, "image_reward_download", this, adNetworkKey)
        }
    }

    /**
     * Adds fail_reason and downloaded_contents_size to the success fields; the index is the failed
     * item's position.
     */
    private fun sendImageRewardDownloadFailed(response: AdfurikunAdDownloadManager.Response) {
        JSONArray().apply {
            put(JSONObject()
                .put("key", "result")
                .put("value", "NG")
            )
            put(JSONObject()
                .put("key", "contents_url")
                .put("value", response.contentsUrl)
            )
            put(JSONObject()
                .put("key", "contents_size")
                .put("value", response.contentsSize.toString())
            )
            put(JSONObject()
                .put("key", "elapsed_time")
                .put("value", response.elapsedTime.toString())
            )
            put(JSONObject()
                .put("key", "download_speed")
                .put("value", response.downloadSpeed.toString())
            )
            put(JSONObject()
                .put("key", "fail_reason")
                .put("value", response.errorMessage)
            )
            put(JSONObject()
                .put("key", "downloaded_contents_size")
                .put("value", response.downloadedContentsSize.toString())
            )
            put(JSONObject()
                .put("key", "index")
                .put("value", currentIndex.toString())
            )
            mediator?: return
            AdfurikunEventTracker.sendInfo(mediator!!, "image_reward_download", this, adNetworkKey)
        }
    }

    /**
     * With the defaults, the error code is 0 and the message empty; the error type is always
     * PLAYER_ITEM_PLAY_FAILURE.
     */
    fun failedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        notifyMovieFailed(
            AdfurikunMovieError(
                AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE),
            errorCode, errorMessage, 200
        )
    }

    fun onClick() {
        notifyClick()
    }

    /**
     * Always reports the movie as finished, passing true.
     */
    fun finishPlaying() {
        notifyMovieFinish(true)
    }

    /**
     * Raises the per-user-ad count read by checkFrequency before the base start notification.
     */
    override fun notifyMovieStart() {
        inHouseNativeAd?.movieStart()
        FileUtil.incrementInHouseAdFrequency(mUserAdId)
        super.notifyMovieStart()
    }

    override fun resume() {
        inHouseNativeAd?.resume()
        super.resume()
    }

    override fun pause() {
        inHouseNativeAd?.pause()
        super.pause()
    }

    /**
     * Runs the base cleanup first, then drops the queue, the download manager, the listener and
     * the view, leaving isPrepared false.
     */
    override fun destroy() {

        super.destroy()

        contentUrls.clear()
        currentIndex = 0

        downloadManager?.destroy()
        downloadManager = null
        adDownloadListener = null

        inHouseNativeAd = null
    }

    /**
     * 広告の再生を開始
     */
    override fun play() {
        // The base play runs first, then the view's media player is set up, and then viewability
        // checking begins.
        super.play()
        inHouseNativeAd?.setupMediaPlayer()
        createViewableChecker()
    }

    override fun preload() {

        // A load already in progress makes repeat calls return without effect.
        if (mIsLoading) {
            LogUtil.v("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }

        // A frequency cap reports a load failure at once instead of downloading.
        if (! checkFrequency()) {
            // 配信頻度制限のため処理をスキップ
            notifyLoadFail(AdNetworkError(adNetworkKey))
            LogUtil.v("adfurikun", "${logPrefix()} : preload() frequency limit")
        } else {
            downloadManager?.also {
                super.preload()
                currentIndex = 0
                // Clearing the manager's prepared list keeps files from an earlier load from
                // counting in the canShowAd check.
                it.prepareAdList.clear()
                processDownloadQueue()
            }
        }
    }

    /**
     * Returns true when the cap is 0. On the same calendar day as the stored last impression it
     * compares counts: with a max of 3, a count of 2 passes and 3 fails. On a different day it
     * deletes the stored date and passes.
     */
    fun checkFrequency(): Boolean {
        if (playbackFrequency == 0) return true

        val date = SimpleDateFormat( "yyyyMMdd", Locale.getDefault()
        ).format(Date())

        return if (date == FileUtil.getInHouseAdLastImpDate()) {
            val frequency = FileUtil.getInHouseAdFrequency(mUserAdId)

            LogUtil.v("adfurikun", "${logPrefix()} : check frequency count $frequency, max: $playbackFrequency")

            frequency < playbackFrequency
        } else {
            FileUtil.removeInHouseAdLastImpDate()
            true
        }
    }

    /**
     * Returns an empty list when no download manager exists, which makes canShowAd false.
     */
    fun preparedAdList(): ArrayList<File> {
        return downloadManager?.existPrepareAdList()?: arrayListOf()
    }

    /**
     * Resizes the view and replaces its layout params with FrameLayout params of the new size; it
     * does nothing before a view exists.
     */
    override fun changeAdSize(width: Int, height: Int) {
        if (inHouseNativeAd != null) {
            inHouseNativeAd?.changeAdSize(width, height)
            inHouseNativeAd?.getMainView()?.let {
                it.layoutParams = FrameLayout.LayoutParams(width, height)
            }
        }
    }

    /**
     * Checks the same condition as changeAdSize, through isPrepared.
     */
    override fun setup(width: Int, height: Int) {
        if (isPrepared()) {
            inHouseNativeAd?.let {
                it.changeAdSize(width, height)
                it.getMainView()?.let { view ->
                    view.layoutParams = FrameLayout.LayoutParams(width, height)
                }
            }
        }
    }

    /**
     * True only after processDownloadQueue has created the view, and false again after destroy.
     */
    override fun isPrepared(): Boolean {
        return (inHouseNativeAd != null)
    }

}
