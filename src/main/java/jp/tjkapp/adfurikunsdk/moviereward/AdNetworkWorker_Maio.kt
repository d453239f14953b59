/*
 * Adapts the maio SDK to the AdNetworkWorker lifecycle and serves an interstitial or a rewarded
 * ad, depending on isInterstitial(). initWorker reads spot_id from extras and records the SDK
 * version. preload starts loadAd, which keeps the ad object that the SDK returns. The load
 * callback then sets isLoaded and reports success or failure. play shows that object through a
 * show callback that forwards events to the base notify methods, then clears isLoaded, so each ad
 * must be loaded again before it can play. destroy drops every ad and listener reference.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import jp.maio.sdk.android.v2.Version
import jp.maio.sdk.android.v2.interstitial.IInterstitialLoadCallback
import jp.maio.sdk.android.v2.interstitial.IInterstitialShowCallback
import jp.maio.sdk.android.v2.interstitial.Interstitial
import jp.maio.sdk.android.v2.request.MaioRequest
import jp.maio.sdk.android.v2.rewarded.IRewardedLoadCallback
import jp.maio.sdk.android.v2.rewarded.IRewardedShowCallback
import jp.maio.sdk.android.v2.rewarded.Rewarded
import jp.maio.sdk.android.v2.rewarddata.RewardData

internal class AdNetworkWorker_Maio(override val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Read only in initWorker. While it is null or blank, loadAd returns without loading and
     * isPrepared stays false.
     */
    private var spotId: String? = null

    private var rewardLoadListener: IRewardedLoadCallback? = null
    private var rewardShowListener: IRewardedShowCallback? = null
    private var rewarded: Rewarded? = null

    private var interstitialLoadListener: IInterstitialLoadCallback? = null
    private var interstitialShowListener: IInterstitialShowCallback? = null
    private var interstitial: Interstitial? = null

    /**
     * Set true only by a load callback's loaded. Cleared on load failure and right after play, so
     * one load allows one play.
     */
    private var isLoaded = false

    override val adNetworkName: String
        get() = "Maio"

    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()}: maio init")
        spotId = extras?.getString("spot_id")
        // takeIf yields null for both null and blank values (for example "  "), so the run block
        // reports init failure and returns before any adapter state is saved.
        spotId?.takeIf { it.isBlank().not() } ?: run {
            val errorMsg = "${logPrefix()}: init is failed. spot_id is empty"
            LogUtil.d("adfurikun", errorMsg)
            notifyInitFailed(errorMsg)
            return
        }

        // The state is INITIALIZING only while the SDK version is read, then drops back to
        // NOTHING.
        FileUtil.saveAdnwState(mAppId
            , adNetworkKey
            , FileUtil.AdnwState.INITIALIZING)

        // 初期化処理
        mSdkVersion = Version.getInstance().toString()
        LogUtil.d("adfurikun", "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")

        FileUtil.saveAdnwState(mAppId
            , adNetworkKey
            , FileUtil.AdnwState.NOTHING)
    }

    override fun isCheckParams(bundle: Bundle?) =
        AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.MAIO)

    override fun isPrepared(): Boolean {
        // All four checks must pass. The last one looks only at the ad object for the current
        // format, so a loaded rewarded ad does not count when isInterstitial() is true.
        val isPrepared = spotId?.takeIf { it.isBlank().not() } != null &&
                mIsPlaying.not() &&
                isLoaded &&
                if (isInterstitial()) interstitial != null else rewarded != null

        LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isProvideTestMode(): Boolean = true

    override fun destroy() {
        super.destroy()

        // リスナー，インスタンスの破棄
        rewarded = null
        rewardLoadListener = null
        rewardShowListener = null
        interstitial = null
        interstitialLoadListener = null
        interstitialShowListener = null
    }

    override
    fun play() {
        super.play()

        // With no app context this returns after super.play() but before show, leaving mIsPlaying
        // and isLoaded unchanged.
        val context = AdfurikunSdk.getAppContext() ?: return

        if (isInterstitial()) {
            interstitial?.apply {
                // The show listener is built on the first play and reused on later plays of this
                // worker.
                if (interstitialShowListener == null) {
                    interstitialShowListener = object : IInterstitialShowCallback {
                        override fun clicked(ad: Interstitial) {
                            LogUtil.d("adfurikun", "${logPrefix()}: IInterstitialShowCallback.clicked spotId:$spotId")
                        }

                        // The interstitial has no reward event, so it reports finish and close
                        // together here. The rewarded path reports finish in rewarded instead.
                        override fun closed(ad: Interstitial) {
                            LogUtil.d("adfurikun", "${logPrefix()}: IInterstitialShowCallback.closed spotId:$spotId")
                            notifyFinishPlaying()
                            notifyAdClose()
                            resetPlayState()
                        }

                        override fun failed(ad: Interstitial, errorCode: Int) {
                            LogUtil.d("adfurikun", "${logPrefix()}: IInterstitialShowCallback.failed spotId:$spotId, errorCode: $errorCode")
                            notifyFailedPlaying(errorCode)
                        }

                        override fun opened(ad: Interstitial) {
                            LogUtil.d("adfurikun", "${logPrefix()}: IInterstitialShowCallback.opened spotId:$spotId")
                            notifyPlayStart()
                        }
                    }
                }
                show(context, interstitialShowListener)
            }
        } else {
            rewarded?.apply {
                if (rewardShowListener == null) {
                    rewardShowListener = object : IRewardedShowCallback {
                        override fun clicked(ad: Rewarded) {
                            LogUtil.d("adfurikun", "${logPrefix()}: IRewardedShowCallback.clicked spotId:$spotId")
                        }

                        // Closing a rewarded ad only reports the close. Finish is reported
                        // earlier, and only if rewarded fired.
                        override fun closed(ad: Rewarded) {
                            LogUtil.d("adfurikun", "${logPrefix()}: IRewardedShowCallback.closed spotId:$spotId")
                            notifyAdClose()
                            resetPlayState()
                        }

                        override fun failed(ad: Rewarded, errorCode: Int) {
                            LogUtil.d("adfurikun", "${logPrefix()}: IRewardedShowCallback.failed spotId:$spotId, errorCode: $errorCode")
                            notifyFailedPlaying(errorCode)
                        }

                        override fun opened(ad: Rewarded) {
                            LogUtil.d("adfurikun", "${logPrefix()}: IRewardedShowCallback.opened spotId:$spotId")
                            notifyPlayStart()
                        }

                        override fun rewarded(ad: Rewarded, data: RewardData) {
                            LogUtil.d("adfurikun", "${logPrefix()}: IRewardedShowCallback.rewarded spotId:$spotId")
                            notifyFinishPlaying()
                            // This is set after notifyFinishPlaying has already been called.
                            isRewarded = true
                        }
                    }
                }
                show(context, rewardShowListener)
            }
        }

        // This is set as soon as show is requested, before opened arrives. Clearing isLoaded makes
        // isPrepared false until the next successful load.
        mIsPlaying = true
        isLoaded = false
    }

    override fun preload() {
        // Only this public entry resets retryCount. loadAd itself leaves it as it is.
        retryCount = 0
        loadAd()
    }

    private fun loadAd() {
        // A second request while a load is in progress is dropped, not queued.
        if (mIsLoading) {
            LogUtil.v("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }

        spotId?.takeIf { it.isBlank().not() } ?: return
        val context = AdfurikunSdk.getAppContext() ?: return

        // The base preload runs only once spot id and context checks have passed.
        super.preload()

        // spotId was checked non-blank just above, so the elvis only satisfies the nullable type.
        val request = MaioRequest(spotId ?: "", mIsTestMode)

        if (isInterstitial()) {
            // The load listener is created once and reused for every later load of this format.
            if (interstitialLoadListener == null) {
                interstitialLoadListener = object : IInterstitialLoadCallback {
                    override fun failed(ad: Interstitial, errorCode: Int) {
                        LogUtil.d("adfurikun", "${logPrefix()}: IInterstitialLoadCallback.failed spotId:$spotId, errorCode: $errorCode")
                        isLoaded = false
                        // A failure is reported twice: through sendLoadFail with isRetry set, and
                        // to listeners as an AdNetworkError.
                        sendLoadFail(adNetworkKey, errorCode, isRetry = true)
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorCode))
                    }

                    override fun loaded(ad: Interstitial) {
                        LogUtil.d("adfurikun", "${logPrefix()}: IInterstitialLoadCallback.loaded spotId:$spotId")
                        isLoaded = true
                        notifyPrepareSuccess()
                    }
                }
            }
            interstitialLoadListener?.run {
                // The object returned by loadAd is stored at once. Readiness arrives later through
                // the callback, which is why isPrepared also needs isLoaded.
                interstitial = Interstitial.loadAd(request, context, this)
            }
        } else {
            if (rewardLoadListener == null) {
                rewardLoadListener = object : IRewardedLoadCallback {
                    override fun failed(ad: Rewarded, errorCode: Int) {
                        LogUtil.d("adfurikun", "${logPrefix()}: IRewardedLoadCallback.failed spotId:$spotId, errorCode: $errorCode")
                        isLoaded = false
                        sendLoadFail(adNetworkKey, errorCode, isRetry = true)
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorCode))
                    }

                    override fun loaded(ad: Rewarded) {
                        LogUtil.d("adfurikun", "${logPrefix()}: IRewardedLoadCallback.loaded spotId:$spotId")
                        isLoaded = true
                        notifyPrepareSuccess()
                    }
                }
            }
            rewardLoadListener?.run {
                // This replaces any earlier Rewarded object, so play always shows the most
                // recently requested ad.
                rewarded = Rewarded.loadAd(request, context, this)
            }
        }
    }
}
