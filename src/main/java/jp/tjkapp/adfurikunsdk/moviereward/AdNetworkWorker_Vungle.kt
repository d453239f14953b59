/*
 * Connects the Vungle SDK to this SDK's ad network worker by starting Vungle, loading one
 * fullscreen ad per placement and passing Vungle's callbacks on to the base class. initWorker
 * reads application_id and placement_reference_id from extras, records an init state through
 * FileUtil and starts VungleAds if it is not running yet. preload resets the retry budget and
 * calls loadAd. loadAd either creates an InterstitialAd or a RewardedAd, or, while Vungle is not
 * initialized, posts a TaskRunnable to the main thread after 3 seconds. play and isPrepared both
 * depend on fullscreenAd reporting canPlayAd as true.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseFullscreenAd
import com.vungle.ads.InitializationListener
import com.vungle.ads.InterstitialAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

/**
 * adNetworkKey is the key under which FileUtil saves this worker's init state, and it is sent with
 * every load failure.
 */
class AdNetworkWorker_Vungle(override val adNetworkKey: String): AdNetworkWorker() {
    companion object {
        /**
         * Used only as the starting value of retryCount in preload.
         */
        const val DEFAULT_STATE = 0
    }

    /**
     * Holds the ad most recently created by loadAd and is replaced on every load once Vungle is
     * initialized; it stays null until the first such load.
     */
    var fullscreenAd: BaseFullscreenAd? = null
    /**
     * Written by initWorker and compared with baseAd.placementId in every listener callback that
     * notifies the base class.
     */
    var placementId: String? = null

    override val adNetworkName: String get() {
        return "Vungle"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.VUNGLE)
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()} : Vungle init")

        AdfurikunSdk.getAppContext()?.let { appCtx ->

            (extras?.getString("application_id"))?.let { appId ->
                val placement = extras?.getString("placement_reference_id")
                // Stored before the blank check, so a blank id stays in placementId after init
                // fails; the isNotBlank guards in the listener then drop every callback.
                placementId = placement
                if (placement == null || placement.isBlank()) {
                    val errorMessage = "${logPrefix()}: init is failed. placement_id is empty"
                    LogUtil.d("adfurikun", errorMessage)
                    notifyInitFailed(errorMessage)
                    return
                }
                // INITIALIZING lasts only until one of the branches below writes NOTHING: the init
                // callbacks or the already-initialized path.
                FileUtil.saveAdnwState(
                    mAppId,
                    adNetworkKey,
                    FileUtil.AdnwState.INITIALIZING
                )

                // Called on every successful parameter read, whether or not Vungle is already
                // initialized.
                AdNetworkSetting.setVungle()
                if (!VungleAds.isInitialized()) {
                    VungleAds.init(
                        appCtx,
                        appId,
                        object: InitializationListener {
                            // Only records state and logs; notifyInitFailed is not called here, so
                            // the isInitialized check and retry loop in loadAd are what react to a
                            // failed init.
                            override fun onError(vungleError: VungleError) {
                                FileUtil.saveAdnwState(
                                    mAppId,
                                    adNetworkKey,
                                    FileUtil.AdnwState.NOTHING
                                )
                                LogUtil.e(
                                    "adfurikun",
                                    "${logPrefix()}: InitializationListener.onError, reason: ${vungleError.localizedMessage}"
                                )
                            }

                            override fun onSuccess() {
                                FileUtil.saveAdnwState(
                                    mAppId,
                                    adNetworkKey,
                                    FileUtil.AdnwState.NOTHING
                                )
                                LogUtil.d("adfurikun", "${logPrefix()}: InitializationListener.onSuccess")
                            }

                        }
                    )
                } else {
                    FileUtil.saveAdnwState(
                        mAppId,
                        adNetworkKey,
                        FileUtil.AdnwState.NOTHING
                    )
                }

                // Read right after init is requested, without waiting for onSuccess.
                mSdkVersion = VungleAds.getSdkVersion()
                LogUtil.d("adfurikun", "${logPrefix()}: >>>>>> sdk_version:${mSdkVersion}")

            } ?: run {
                // Reached when extras or application_id is null; if getAppContext returns null,
                // neither branch runs and nothing is notified.
                val errorMessage = "${logPrefix()}: init is failed. application_id is empty"
                LogUtil.d("adfurikun", errorMessage)
                notifyInitFailed(errorMessage)
            }
        }
    }

    override fun play() {
        super.play()

        // With a null placementId nothing happens beyond super.play; otherwise mIsPlaying is set
        // before the ad's readiness is checked.
        placementId?.let { placement ->

            mIsPlaying = true
            // A null result from canPlayAd counts as not playable, so play is skipped.
            fullscreenAd?.takeIf { ad ->
                ad.canPlayAd()?.let { canPlay ->
                    canPlay
                } ?: false
            }?.also { ad ->
                ad.play()
            }
        }
    }

    override fun preload() {
        // Only preload resets the retry budget; loadAd never resets retryCount, so retries
        // scheduled from loadAd share one budget.
        retryCount = DEFAULT_STATE
        loadAd()
    }

    fun loadAd() {
        // Repeated preload calls during a load return here without changing the retry count
        // further.
        if (mIsLoading) {
            LogUtil.v("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }
        if (VungleAds.isInitialized()) {
            super.preload()

            AdfurikunSdk.getAppContext()?.let { appCtx ->
                if (isInterstitial()) {
                    // A null placementId becomes an empty string here, and each call replaces
                    // fullscreenAd with a new ad that has its own new listener.
                    fullscreenAd = InterstitialAd(appCtx, placementId ?: "").also { ad ->
                        ad.setAdListener(createRewardedAdListener())
                        ad.load()
                    }
                } else {
                    fullscreenAd = RewardedAd(appCtx, placementId ?: "").also { ad ->
                        ad.setAdListener(createRewardedAdListener())
                        ad.load()
                    }
                }
            }
        } else {
            // retry every 3 seconds until the retry timeout (in seconds) is reached
            if (retryCount * 3000L >= retryTimeoutSec * 1000L) {
                // Once the budget is spent, loadAd just returns and sends no load-failure
                // notification.
                LogUtil.v("adfurikun", "${logPrefix()}: Retry Time Out")
                return
            }
            // With retryTimeoutSec of 30, counts 0 to 9 pass the check above and 10 stops it (10
            // × 3000 = 30000 ms), so at most 10 retries are scheduled.
            retryCount++
            AdfurikunSdk.runOnMainThread(TaskRunnable(this@AdNetworkWorker_Vungle, 5), 3000L)
            LogUtil.v("adfurikun", "${logPrefix()}: !isInitialized() Retry")
            return
        }
    }

    /**
     * All three must hold: for example, an initialized SDK with a loaded ad but a null placementId
     * still gives false.
     */
    override fun isPrepared(): Boolean {
        return (placementId != null &&
        VungleAds.isInitialized() &&
        (fullscreenAd?.let { ad ->
            ad.canPlayAd() == true
        } ?: false)).also { isPrepared ->
            LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $isPrepared")
        }
    }

    /**
     * Interstitial ads get this same listener, so both ad types report through one set of
     * callbacks.
     */
    fun createRewardedAdListener(): RewardedAdListener {
        return object: RewardedAdListener {
            override fun onAdLoaded(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdLoaded baseAd.placementId:${baseAd.placementId}, baseAd.creativeId:${baseAd.creativeId}")
                // A callback whose placementId differs from the stored one is only logged, so
                // other placements cannot mark this worker prepared.
                placementId?.let { adNwId ->
                    if (adNwId.isNotBlank() && adNwId == baseAd.placementId) {
                        notifyPrepareSuccess()
                    }
                }
                // Recorded on every load, even when the placement check above fails.
                mCreativeId = baseAd.creativeId
            }

            override fun onAdStart(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdStart")
                placementId?.let { adNwId ->
                    if (adNwId.isNotBlank() && adNwId == baseAd.placementId) {
                        notifyPlayStart()
                    }
                }
            }

            override fun onAdImpression(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdImpression")
            }

            override fun onAdEnd(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdEnd")
                placementId?.let { adNwId ->
                    if (adNwId.isNotBlank() && adNwId == baseAd.placementId) {
                        // Interstitials finish when the ad ends; rewarded ads report finishing
                        // earlier, from onAdRewarded.
                        if (isInterstitial()) {
                            notifyFinishPlaying()
                        }
                        notifyAdClose()
                        // Runs after notifyAdClose, so the close notification is sent before the
                        // play state is cleared.
                        resetPlayState()
                    }
                }
            }

            override fun onAdClicked(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdClicked")
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdLeftApplication")
            }

            override fun onAdRewarded(baseAd: BaseAd) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdRewarded")
                placementId?.let { adNwId ->
                    if (adNwId.isNotBlank() && adNwId == baseAd.placementId) {
                        notifyFinishPlaying()
                        // Set only after notifyFinishPlaying has been called for a matching
                        // placement.
                        isRewarded = true
                    }
                }
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, vungleError: VungleError) {
                LogUtil.e("adfurikun", "${logPrefix()}: RewardedAdListener.onAdFailedToLoad baseAd.placementId:${baseAd.placementId}")
                LogUtil.e("adfurikun", "${vungleError}")
                placementId?.let { adNwId ->
                    if (adNwId.isNotBlank() && adNwId == baseAd.placementId) {
                        // The same code and message are passed both to notifyLoadFail and to
                        // sendLoadFail.
                        notifyLoadFail(AdNetworkError(adNetworkKey, vungleError.code, vungleError.localizedMessage))
                        sendLoadFail(
                            adNetworkKey,
                            vungleError.code,
                            vungleError.localizedMessage,
                            true
                        )
                    }
                }
            }

            override fun onAdFailedToPlay(baseAd: BaseAd, vungleError: VungleError) {
                LogUtil.d("adfurikun", "${logPrefix()}: RewardedAdListener.onAdFailedToPlay, reason: ${vungleError.localizedMessage}")
                placementId?.let { adNwId ->
                    if (adNwId.isNotBlank() && adNwId == baseAd.placementId) {
                        // A null localized message is passed on as an empty string.
                        notifyFailedPlaying(vungleError.code, vungleError.localizedMessage ?: "")
                    }
                }
            }

        }
    }

}
