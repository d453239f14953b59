/*
 * Connects the InMobi interstitial SDK to the AdNetworkWorker lifecycle. initWorker reads
 * account_id and placement_id from extras, starts InMobiSdk and stores the numeric placement.
 * preload then polls every 3 seconds until the SDK reports it is initialized, builds one shared
 * event listener, and creates and loads an InMobiInterstitial. The listener maps InMobi callbacks
 * onto the base class's notify calls for load success or failure, play start, display failure,
 * finish, reward and close. destroy drops both the ad and the listener, so the next preload builds
 * fresh ones.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener

internal open class AdNetworkWorker_InMobi(override val adNetworkKey: String) : AdNetworkWorker() {

    internal var interstitial: InMobiInterstitial? = null
    internal var listener: InterstitialAdEventListener? = null
    /**
     * Numeric placement set in initWorker; it stays 0 until then and is passed to every
     * InMobiInterstitial built in preloadInterstitial.
     */
    internal var placementId: Long = 0

    override val adNetworkName: String
        get() = "InMobi"

    override fun isProvideTestMode(): Boolean
        = false

    override fun initWorker() {
        val context = AdfurikunSdk.getAppContext() ?: return
        val placementId = extras?.getString("placement_id")
        val accountId = extras?.getString("account_id")

        // A missing or blank value for either key reports init failure before InMobiSdk.init is
        // ever called.
        if (accountId == null || accountId.isBlank() || placementId == null || placementId.isBlank()) {
            val err = logPrefix() + ": init is failed. account_id or placement_id is empty"
            LogUtil.d("adfurikun", err)
            notifyInitFailed(err)
            return
        }

        // The INITIALIZING state brackets setup and is reset to NOTHING further down, right after
        // init is requested rather than when the init callback fires.
        FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)

        // The extra arrives as a string and is parsed into the Long that the InMobiInterstitial
        // constructor takes.
        this.placementId = java.lang.Long.parseLong(placementId)

        // The callback only logs the outcome; readiness is checked later through isSDKInitialized
        // in preloadInterstitial, so initWorker does not wait for it.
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

        FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)
    }

    override fun isCheckParams(params: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(params, AdfurikunAdNetwork.AdNetwork.INMOBI)
    }

    /**
     * The base play runs first. show and mIsPlaying happen only when an interstitial exists, so
     * calling play before any load leaves mIsPlaying unchanged.
     */
    override fun play() {
        super.play()

        interstitial?.let {
            it.show()
            mIsPlaying = true
        }
    }

    /**
     * Resetting retryCount gives each outside preload call the full retry window. The delayed
     * retries call preloadInterstitial directly, so their count keeps adding up.
     */
    override fun preload() {
        retryCount = 0
        preloadInterstitial()
    }

    internal fun preloadInterstitial() {

        // A load that is already running is not started again; the call just returns.
        if (mIsLoading) {
            LogUtil.v("adfurikun", logPrefix() + " : preload() already loading. skip")
            return
        }

        if (!InMobiSdk.isSDKInitialized()) {
            // Retries every 3000 ms while the SDK is not initialized and gives up once the elapsed
            // retry time reaches the timeout; for example, retryTimeoutSec = 30 stops after 10
            // retries (10 × 3000 ≥ 30 × 1000).
            if (retryCount * 3000L >= retryTimeoutSec * 1000L) {
                // Retry Time Out
                LogUtil.v("adfurikun", logPrefix() + ": " + "Retry Time Out")
                return
            }

            retryCount++
            AdfurikunSdk.getMainThreadHandler()?.postDelayed({ preloadInterstitial() }, 3000L)
            LogUtil.v("adfurikun", logPrefix() + ": " + "!isInitialized() Retry")
            return
        }

        // Without an app context the load is dropped silently, with no failure notification.
        val context = AdfurikunSdk.getAppContext() ?: return

        // The base preload runs only once the SDK is initialized and a context exists, not on each
        // retry pass.
        super.preload()

        // One listener is built and reused across loads until destroy clears it.
        if (listener == null) {
            listener = object : InterstitialAdEventListener() {
                override fun onAdLoadSucceeded(interstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                    LogUtil.d("adfurikun", logPrefix() + ": InterstitialAdEventListener.onAdLoadSucceeded")
                    // The creative id is stored before notifyPrepareSuccess, so code reacting to
                    // success can read it.
                    mCreativeId = adMetaInfo.getCreativeID()
                    notifyPrepareSuccess()
                }

                override fun onAdLoadFailed(interstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
                    LogUtil.d("adfurikun", logPrefix() + ": InterstitialAdEventListener.onAdLoadFailed")
                    // The failure carries InMobi's status message as the error text.
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = inMobiAdRequestStatus.message))
                }

                override fun onAdImpression(ad: InMobiInterstitial) {
                    LogUtil.d("adfurikun", logPrefix() + ": InterstitialAdEventListener.onAdImpression")
                }

                override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>?) {
                    LogUtil.d("adfurikun", logPrefix() + ": InterstitialAdEventListener.onAdClicked")
                    params?.let {
                        for (key in it.keys) {
                            val value = it[key]
                            LogUtil.v("adfurikun", "Clicked " + value + " " + key)
                        }
                    }
                }

                override fun onRequestPayloadCreationFailed(status: InMobiAdRequestStatus) {
                    LogUtil.d("adfurikun", logPrefix() + ": InterstitialAdEventListener.onRequestPayloadCreationFailed")
                }

                override fun onAdFetchSuccessful(ad: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                    LogUtil.d("adfurikun", logPrefix() + ": InterstitialAdEventListener.onAdFetchSuccessful")
                }

                override fun onUserLeftApplication(ad: InMobiInterstitial) {
                    LogUtil.d("adfurikun", logPrefix() + ": InterstitialAdEventListener.onUserLeftApplication")
                }

                override fun onRequestPayloadCreated(payload: ByteArray?) {
                    LogUtil.d("adfurikun", logPrefix() + ": InterstitialAdEventListener.onRequestPayloadCreated")
                }

                override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
                    LogUtil.d("adfurikun", logPrefix() + ": InterstitialAdEventListener.onAdFetchFailed")
                }

                override fun onAdDisplayed(ad: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
                    LogUtil.d("adfurikun", logPrefix() + ": InterstitialAdEventListener.onAdDisplayed")

                    // Play start is reported on onAdDisplayed, not on onAdWillDisplay.
                    notifyPlayStart()
                }

                override fun onAdWillDisplay(ad: InMobiInterstitial) {
                    LogUtil.d("adfurikun", logPrefix() + ": InterstitialAdEventListener.onAdWillDisplay")
                }

                override fun onAdDisplayFailed(ad: InMobiInterstitial) {
                    LogUtil.d("adfurikun", logPrefix() + ": InterstitialAdEventListener.onAdDisplayFailed")
                    // Failing to display reports a play failure; mIsPlaying is not reset here.
                    notifyFailedPlaying()
                }

                override fun onAdDismissed(ad: InMobiInterstitial) {
                    LogUtil.d("adfurikun", logPrefix() + ": InterstitialAdEventListener.onAdDismissed")
                    // Interstitials have no reward callback, so finish is reported on dismissal.
                    if (isInterstitial()) {
                        notifyFinishPlaying()
                    }
                    notifyAdClose()

                    // Play state is reset after the close notification, so handlers of
                    // notifyAdClose still see the ad as playing.
                    resetPlayState()
                }

                override fun onRewardsUnlocked(ad: InMobiInterstitial, params: Map<Any, Any>) {
                    LogUtil.d("adfurikun", "Ad rewards unlocked!")

                    params.let {
                        for (key in it.keys) {
                            val value = it[key]
                            LogUtil.v("adfurikun", "Unlocked " + value + " " + key)
                        }
                    }

                    // The finishNotified check keeps finish from being reported twice when both
                    // this and a dismissal path could send it.
                    if (!finishNotified) {
                        notifyFinishPlaying()
                    }
                    isRewarded = true
                }
            }
        }

        // Each load replaces the previous interstitial. The non-null assertion holds because the
        // field was assigned on the line just before.
        interstitial = InMobiInterstitial(context, placementId, listener as InterstitialAdEventListener)
        interstitial!!.load()
    }

    /**
     * Returns false when no interstitial has been created; otherwise it reflects InMobi's isReady.
     */
    override fun isPrepared(): Boolean {
        var prepared = false
        interstitial?.let {
            prepared = it.isReady
        }

        LogUtil.d("adfurikun", logPrefix() + ": try isPrepared: " + prepared)
        return prepared
    }

    override fun destroy() {
        super.destroy()

        // Clearing both fields makes the next preload build a new listener and a new interstitial.
        interstitial = null
        listener = null
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
