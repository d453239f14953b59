/*
 * Adapts the InMobi SDK to the BannerWorker contract for banner and rectangle slots. initWorker
 * validates account_id and placement_id, starts SDK initialization and stores the numeric
 * placement id. preload resets the retry counter and calls loadBanner. While the SDK is not yet
 * initialized, loadBanner schedules retries every 3 seconds until retryTimeoutSec is used up.
 * Otherwise it creates a fresh InMobiBanner and loads it. A single listener turns load results
 * into notifyLoadSuccess or notifyLoadFail and sets the isLoaded flag that isPrepared reports.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import android.view.View
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener

class BannerWorker_InMobi : BannerWorker {

    companion object {
        /**
         * Starting value for retryCount. It is restored at every preload, so each preload gets the
         * full retry window.
         */
        const val DEFAULT_RETRY_COUNT = 0
    }

    constructor(adNetworkKey : String) {
        this.adNetworkKey = adNetworkKey
    }

    override val adNetworkKey : String

    /**
     * Replaced by a new instance on each load that reaches the SDK. getNativeAdView returns it
     * even before its load completes.
     */
    private var banner : InMobiBanner? = null

    /**
     * Created on the first load and reused for later banners. It reads the placementId field when
     * a load succeeds.
     */
    private var bannerListener : BannerAdEventListener? = null

    /**
     * isPrepared reports this flag. It is set only in onAdLoadSucceeded, and cleared when a new
     * banner is loaded and at destroy.
     */
    private var isLoaded : Boolean = false

    /**
     * Parsed from the placement_id extra. It stays 0 until initWorker gets past validation.
     */
    private var placementId : Long = 0L

    override fun initWorker() {
        val context : Context? = AdfurikunSdk.appContext

        if (context != null) {
            val placementId = extras?.getString("placement_id")
            val accountId = extras?.getString("account_id")

            // Blank values count as missing and end init through notifyInitFailed.
            if (accountId == null || accountId.isBlank() || placementId == null || placementId.isBlank()) {
                val errorMessage: String =
                    "${logPrefix()}: init is failed. account_id or placement_id is empty"
                LogUtil.d("adfurikun", errorMessage)
                notifyInitFailed(errorMessage)
                return
            }

            FileUtil.saveAdnwState(
                mAppId,
                adNetworkKey,
                FileUtil.AdnwState.INITIALIZING
            )

            // toLong throws NumberFormatException if placement_id is not a whole number, so the
            // extra must be numeric.
            this.placementId = placementId.toLong()
            // The completion callback only logs. loadBanner checks isSDKInitialized itself rather
            // than relying on this callback.
            InMobiSdk.init(context, accountId, null, object : SdkInitializationListener {
                override fun onInitializationComplete(error: Error?) {
                    if (error != null) {
                        LogUtil.e("adfurikun", "InMobi Init failed -" + error.message)
                    } else {
                        LogUtil.e("adfurikun", "InMobi Init Successful")
                    }
                }
            })

            AdNetworkSetting.setInMobi(mIsTestMode)
            mSdkVersion = InMobiSdk.getVersion()
            LogUtil.d("adfurikun", logPrefix() + ": >>>>>> sdk_version:" + mSdkVersion)

            // State returns to NOTHING right after init is started, without waiting for the
            // callback.
            FileUtil.saveAdnwState(
                mAppId,
                adNetworkKey,
                FileUtil.AdnwState.NOTHING
            )
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun getNativeAdView(): View? {
        return banner
    }

    override fun isPrepared(): Boolean {
        // Only the flag is reported, so the banner object can exist while this is still false.
        val isPrepared = isLoaded
        LogUtil.d("adfurikun", logPrefix() + ": try isPrepared: $isPrepared")
        return isPrepared
    }

    fun loadBanner() {
        if (mIsLoading) {
            LogUtil.v("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }
        // NOTE: ロード前にSDK初期化のチェック
        if (!InMobiSdk.isSDKInitialized()) {
            // retryLoad either schedules another attempt or reports the timeout as a load failure.
            retryLoad()
            return
        }
        val context: Context? = AdfurikunSdk.appContext
        // Without an application context nothing is loaded and nothing is reported.
        if (context != null) {
            // super.preload runs only once a load actually starts, after the skip and
            // initialization checks.
            super.preload()

            banner = InMobiBanner(context, placementId)
            // The flag is cleared before the new load, so isPrepared cannot report a previous
            // banner as ready.
            isLoaded = false

            if (bannerListener == null) {
                bannerListener = object : BannerAdEventListener() {
                    override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
                        LogUtil.d("adfurikun", "${logPrefix()}: BannerAdEventListener.onAdLoadSucceeded")

                        val nativeAdInfo: AdfurikunNativeAdInfo? = if (isBanner()) {
                            AdfurikunBannerAdInfo(
                                this@BannerWorker_InMobi,
                                adNetworkKey,
                                placementId.toString()
                            )
                        } else {
                            AdfurikunRectangleAdInfo(
                                this@BannerWorker_InMobi,
                                adNetworkKey,
                                placementId.toString()
                            )
                        }
                        // The creative id is taken from the metadata of this load.
                        mCreativeId = adMetaInfo.creativeID
                        nativeAdInfo?.mediaTypeStatus = "Image"
                        notifyLoadSuccess(nativeAdInfo)
                        // isLoaded becomes true only after notifyLoadSuccess returns. A readiness
                        // check made during that call still sees false.
                        isLoaded = true
                    }

                    override fun onAdLoadFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {
                        LogUtil.d("adfurikun", "${logPrefix()}: BannerAdEventListener.onAdLoadFailed")
                        // isLoaded keeps the false value set at load start, so isPrepared keeps
                        // reporting false.
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = inMobiAdRequestStatus.message))
                    }

                    override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
                        LogUtil.d("adfurikun", "${logPrefix()}: BannerAdEventListener.onAdDisplayed")
                    }

                    override fun onAdDismissed(inMobiBanner: InMobiBanner) {
                        LogUtil.d("adfurikun", "${logPrefix()}: BannerAdEventListener.onAdDismissed")
                    }

                    override fun onUserLeftApplication(inMobiBanner: InMobiBanner) {
                        LogUtil.d("adfurikun", "${logPrefix()}: BannerAdEventListener.onUserLeftApplication")
                    }

                    override fun onAdFetchSuccessful(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
                        LogUtil.d("adfurikun", "${logPrefix()}: BannerAdEventListener.onAdFetchSuccessful")
                    }

                    override fun onAdFetchFailed(inMobiBanner : InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {
                        LogUtil.d("adfurikun", "${logPrefix()}: BannerAdEventListener.onAdFetchFailed")
                    }

                    override fun onAdImpression(inMobiBanner: InMobiBanner) {
                        LogUtil.d("adfurikun", "${logPrefix()}: BannerAdEventListener.onAdImpression")
                    }

                    // Click extras are only logged. The click reaches the worker through
                    // notifyClick.
                    override fun onAdClicked(inMobiBanner: InMobiBanner, map: MutableMap<Any, Any>?) {
                        LogUtil.d("adfurikun", "${logPrefix()}: BannerAdEventListener.onAdClicked")
                        map?.let {
                            for (key in it.keys) {
                                val value = it.get(key)
                                LogUtil.v("adfurikun", "Clicked $value $key")
                            }
                        }
                        notifyClick()
                    }

                    // Reward data is only logged, and nothing is passed on to the worker.
                    override fun onRewardsUnlocked(inMobiBanner : InMobiBanner, map: Map<Any, Any>) {
                        LogUtil.d("adfurikun", "Ad rewards unlocked!")
                        for (key in map.keys) {
                            val value = map[key]
                            LogUtil.v("adfurikun", "Unlocked $value $key")
                        }
                    }

                    override fun onRequestPayloadCreated(payload: ByteArray?) {
                        LogUtil.d("adfurikun", "${logPrefix()}: BannerAdEventListener.onRequestPayloadCreated")
                    }

                    override fun onRequestPayloadCreationFailed(status: InMobiAdRequestStatus) {
                        LogUtil.d("adfurikun", "${logPrefix()}: BannerAdEventListener.onRequestPayloadCreationFailed")
                    }
                }
            }

            // banner was assigned just above, so the !! cannot fail here.
            banner!!.setListener(bannerListener)

            // Rectangle slots load 300x250, and every other slot loads 320x50.
            if (isRectangle()) {
                banner?.setBannerSize(300, 250)
            } else {
                banner?.setBannerSize(320, 50)
            }

            banner?.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            banner?.load()
        }
    }

    /**
     * SDK初期化の完了を待ってロードをリトライする.
     */
    private fun retryLoad() {
        // 3秒ごとにタイムアウトまでリトライ
        if ((retryCount * 3000L) >= (retryTimeoutSec * 1000L)) {
            // Example with retryTimeoutSec 9: calls with retryCount 0, 1 and 2 compare 0, 3000 and
            // 6000 ms against 9000 and schedule a retry. The call with retryCount 3 reaches 9000
            // and reports the timeout instead.
            LogUtil.v("adfurikun", "${logPrefix()}: Retry Time Out")
            notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = "Retry Time Out"))
        } else {
            // The counter is raised before posting, so it counts scheduled retries. Nothing is
            // posted if the main thread handler is null.
            retryCount++
            AdfurikunSdk.mainThreadHandler?.postDelayed(
                TaskRunnable(this, 10),
                3000
            )
            LogUtil.v("adfurikun", "${logPrefix()}: !isInitialized() Retry")
        }
    }

    override fun play() {
        // Play requires a banner created by loadBanner. Without one it reports
        // PLAYER_ITEM_PLAY_FAILURE.
        if (banner == null) {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
            return
        }
        // The viewable checker is created only once while the flag stays set.
        if (!mIsViewableCheckStarted) {
            mIsViewableCheckStarted = true
            createViewableChecker()
        }
    }

    override fun preload() {
        retryCount = DEFAULT_RETRY_COUNT
        loadBanner()
    }

    override fun destroy() {
        super.destroy()
        // The banner is destroyed and dropped and isLoaded cleared. Until the next load,
        // isPrepared reports false and play fails.
        banner?.destroy()
        banner = null
        isLoaded = false
        bannerListener = null
    }

    override val adNetworkName: String
        get() = "InMobi"

    /**
     * Validation is delegated to AdNetworkSetting with the INMOBI network tag.
     */
    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.INMOBI)
    }
}
