/*
 * Adapts the Vungle SDK to the banner worker so that a Vungle banner or medium rectangle can be
 * loaded, reported and shown. initWorker must run first. It reads the application and placement
 * ids from extras, keeps the placement id and starts Vungle initialization while recording the
 * network state. preload resets the retry counter and calls tryLoad, which retries every 3 seconds
 * until Vungle reports it is initialized. tryLoad then creates a BannerAd whose listener turns
 * Vungle callbacks into load, failure and click notifications. A successful load fills bannerView,
 * which isPrepared, getNativeAdView and play depend on, and destroy releases the BannerAd and its
 * listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.vungle.ads.BannerAd
import com.vungle.ads.BannerAdSize
import com.vungle.ads.BannerView
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseAdListener
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

/**
 * Worker for one ad network key, which is passed into every load notification, load error and
 * ad-info object this class creates.
 */
open class BannerWorker_Vungle(
    override val adNetworkKey: String
) : BannerWorker() {
    companion object {
        val TYPE = 0
    }

    /**
     * View taken from the loaded BannerAd in onAdLoaded; a non-null value makes isPrepared true
     * and lets play start viewability checking.
     */
    var bannerView: BannerView? = null
    /**
     * BannerAd from the latest load attempt; it is assigned only after load() has been called, and
     * destroy finishes it and detaches its listener.
     */
    var bannerAd: BannerAd? = null
    /**
     * Placement id read in initWorker; tryLoad starts no request while it is null.
     */
    var placementId: String? = null


    /**
     * Runs the base cleanup first, then finishes the ad and drops its listener so the released ad
     * no longer holds a callback bound to this worker; bannerView is left as it is.
     */
    override fun destroy() {
        super.destroy()
        bannerAd?.finishAd()
        bannerAd?.adListener = null
        bannerAd = null
    }

    override val adNetworkName: String
        get() = "Vungle"

    override fun getNativeAdView(): View? {
        return bannerView
    }

    /**
     * Does nothing when the app context is null; a missing application_id, or a null or blank
     * placement_reference_id, ends in notifyInitFailed with no Vungle call made.
     */
    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()}: init")
        val context = AdfurikunSdk.appContext
        if (context != null) {
            val applicationId = extras?.getString("application_id")
            if (applicationId != null) {

                val placementReferenceId = extras?.getString("placement_reference_id")
                placementId = placementReferenceId
                if (placementReferenceId == null || placementReferenceId.isBlank()) {
                    val error = "${logPrefix()}: init is failed. placement_id is empty"
                    LogUtil.d("adfurikun", error)
                    notifyInitFailed(error)
                    return
                }

                // The state is INITIALIZING before Vungle is touched and goes back to NOTHING once
                // initialization succeeds, fails, or proves to have already happened.
                FileUtil.saveAdnwState(
                    mAppId,
                    adNetworkKey,
                    FileUtil.AdnwState.INITIALIZING
                )
                AdNetworkSetting.setVungle()
                // When the SDK is already initialized, init is skipped and the state is reset to
                // NOTHING at once.
                if (!VungleAds.isInitialized()) {
                    VungleAds.init(
                        context,
                        applicationId,
                        object : InitializationListener {
                            override fun onSuccess() {
                                FileUtil.saveAdnwState(
                                    mAppId,
                                    adNetworkKey,
                                    FileUtil.AdnwState.NOTHING
                                )
                                LogUtil.d(
                                    "adfurikun",
                                    "${logPrefix()}: InitializationListener.onSuccess"
                                )
                            }

                            // Initialization failure only resets the state and logs;
                            // notifyInitFailed is not called, so a later tryLoad keeps retrying
                            // until its timeout.
                            override fun onError(vungleError: VungleError) {
                                FileUtil.saveAdnwState(
                                    mAppId,
                                    adNetworkKey,
                                    FileUtil.AdnwState.NOTHING
                                )
                                LogUtil.e(
                                    "adfurikun",
                                    "${logPrefix()}: InitializationListener.onError," +
                                            " reason: ${vungleError.localizedMessage}"
                                )
                            }
                        }
                    )
                    // Read right after init is started, without waiting for its callback.
                    mSdkVersion = VungleAds.getSdkVersion()
                    LogUtil.d("adfurikun", "${logPrefix()}" + ": >>>>>> sdk_version:$mSdkVersion")
                } else {
                    FileUtil.saveAdnwState(
                        mAppId,
                        adNetworkKey,
                        FileUtil.AdnwState.NOTHING
                    )
                }
            } else {
                val error = "${logPrefix()}: init is failed. application_id is empty"
                LogUtil.d("adfurikun", error)
                notifyInitFailed(error)
            }
        }
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.VUNGLE)
    }

    /**
     * Becomes true once any load has produced a banner view; a later failed or pending load does
     * not clear it.
     */
    override fun isPrepared(): Boolean {
        val isPrepared = bannerView != null
        LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Picks the Vungle medium rectangle size when the worker serves rectangles and the standard
     * banner size otherwise; onAdLoaded makes the same choice between rectangle and banner ad
     * info.
     */
    fun getBannerAdSize(): BannerAdSize {
        return if (isRectangle()) {
            BannerAdSize.VUNGLE_MREC
        } else {
            BannerAdSize.BANNER
        }
    }

    /**
     * The viewability checker starts at most once per worker, guarded by mIsViewableCheckStarted;
     * without a loaded view a play failure is reported instead.
     */
    override fun play() {
        if (bannerView != null) {
            if (!mIsViewableCheckStarted) {
                mIsViewableCheckStarted = true
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    /**
     * Resets the retry budget so each external preload gets the full timeout before tryLoad gives
     * up.
     */
    override fun preload() {
        retryCount = 0
        tryLoad()
    }

    /**
     * Starts a load only when Vungle is initialized and no load is running. Otherwise it
     * reschedules itself every 3 seconds until the retry budget is spent, and a call made while a
     * load is in progress also takes that retry path.
     */
    fun tryLoad() {
        if (VungleAds.isInitialized() && !mIsLoading) {
            val loadPlacementId = placementId
            // Without a placement id nothing happens: no retry is scheduled and mIsLoading stays
            // false.
            if (loadPlacementId != null) {
                // The base preload and the loading flag are set only when a request is actually
                // about to be made.
                super.preload()
                mIsLoading = true
                val context = AdfurikunSdk.appContext
                if (context != null) {
                    val bannerAd = BannerAd(context, placementId ?: "", getBannerAdSize())
                    bannerAd.adListener = object : BaseAdListener {
                        /**
                         * Invoked when an ad finishes loading.
                         *
                         * @param baseAd [BaseAd] instance of that loaded an ad.
                         */
                        override fun onAdLoaded(baseAd: BaseAd) {
                            // Clearing the flag first lets a later tryLoad start a new request.
                            mIsLoading = false
                            // The view is read through the worker's bannerAd field, not the
                            // callback's baseAd; that field is assigned right after load()
                            // returns.
                            bannerView = this@BannerWorker_Vungle.bannerAd?.getBannerView()
                            // The info carries the placement id captured when this load began, so
                            // a later change to the field does not affect it.
                            val info = if (isRectangle()) {
                                AdfurikunRectangleAdInfo(
                                    this@BannerWorker_Vungle,
                                    adNetworkKey,
                                    loadPlacementId
                                )
                            } else {
                                AdfurikunBannerAdInfo(
                                    this@BannerWorker_Vungle,
                                    adNetworkKey,
                                    loadPlacementId
                                )
                            }
                            info.mediaTypeStatus = "Image"
                            notifyLoadSuccess(info)

                            // These locals shadow the placementId field and serve only to build
                            // the log message.
                            val placementId = "baseAd.placementId:${baseAd.placementId}"
                            val creativeId = "baseAd.creativeId:${baseAd.creativeId}"
                            LogUtil.d("adfurikun", "${logPrefix()}: BaseAdListener.onAdLoaded $placementId, $creativeId")
                            // The creative id is stored only after notifyLoadSuccess has been
                            // called.
                            this@BannerWorker_Vungle.mCreativeId = baseAd.creativeId
                        }

                        /**
                         * If Ad load has failed, this method is called. [baseAd] with which Ad load
                         * has failed, and corresponding [error] is passed
                         */
                        override fun onAdFailedToLoad(baseAd: BaseAd, error: VungleError) {
                            // The failure is reported twice: notifyLoadError carries Vungle's code
                            // and message, then notifyLoadFail marks the load as failed for this
                            // network key.
                            mIsLoading = false
                            LogUtil.e(
                                "adfurikun",
                                "${logPrefix()}: BaseAdListener.onAdFailedToLoad baseAd.placementId:${baseAd.placementId}"
                            )
                            LogUtil.e("adfurikun", error.toString())

                            notifyLoadError(adNetworkKey, error.code, error.localizedMessage)
                            notifyLoadFail(AdNetworkError(adNetworkKey))
                        }

                        /**
                         * If an Ad Load was successful, but Play has failed, this method is called. [baseAd] with which Play
                         * has failed, and corresponding [error] is passed
                         */
                        override fun onAdFailedToPlay(baseAd: BaseAd, error: VungleError) {
                            // Play failures after a successful load are reported with Vungle's
                            // code and message attached.
                            notifyMovieFailed(
                                AdfurikunMovieError(
                                    AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE
                                ),
                                error.code, error.errorMessage
                            )
                        }

                        /**
                         * Invoked when an Ad has started playing.
                         *
                         * @param baseAd [BaseAd] instance that started playing an ad.
                         */
                        override fun onAdStart(baseAd: BaseAd) {
                        }

                        /**
                         * Invoked when an Ad has finished playing.
                         *
                         * @param baseAd [BaseAd] instance that finished playing an ad.
                         */
                        override fun onAdEnd(baseAd: BaseAd) {
                        }

                        /**
                         * Invoked when an Ad got impression.
                         *
                         * @param baseAd [BaseAd] instance that you got impression.
                         */
                        override fun onAdImpression(baseAd: BaseAd) {
                        }

                        /**
                         * Invoked when an Ad is clicked.
                         *
                         * @param baseAd [BaseAd] instance that you clicked.
                         */
                        override fun onAdClicked(baseAd: BaseAd) {
                            // Clicks are the only interaction forwarded; start, end and impression
                            // callbacks are empty, and leaving the app is only logged.
                            LogUtil.d("adfurikun", "${logPrefix()}: BaseAdListener.onAdClicked")
                            notifyClick()
                        }

                        /**
                         * Invoked when an Ad routes out of the application.
                         *
                         * @param baseAd [BaseAd] instance that routes out of the application.
                         */
                        override fun onAdLeftApplication(baseAd: BaseAd) {
                            LogUtil.d("adfurikun", "${logPrefix()}: BaseAdListener.onAdLeftApplication")
                        }

                    }
                    bannerAd.load()
                    // Kept so that onAdLoaded can fetch its view and destroy can finish it.
                    this.bannerAd = bannerAd
                }
            }
        } else if (retryCount * 3000L >= retryTimeoutSec * 1000L) {
            // Nothing is notified on timeout; the worker just stops retrying.
            LogUtil.v("adfurikun", "${logPrefix()}: Retry Time Out")
        } else {
            // SDK not ready yet: try again after 3 seconds
            retryCount++
            AdfurikunSdk.runOnMainThread(
                TaskRunnable(this, 11),
                3000L
            )
            LogUtil.v("adfurikun", "${logPrefix()}: !isInitialized() Retry")
        }
    }

}
