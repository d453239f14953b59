/*
 * Loads and shows AdMob app-open ads on top of the shared worker. initWorker reads ad_unit_id from
 * extras, and preload asks AppOpenAd to load with LoadListener, which stores the ad and reports
 * the result. play shows the stored ad on the current activity with PlayListener. On dismiss or on
 * a show failure, PlayListener drops the ad, so isPrepared stays false until the next load. Both
 * listeners are created the first time they are needed, reused after that, and dropped by destroy.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

internal class AppOpenAdWorker_AdMob(
    override val adNetworkKey: String
) : AppOpenAdWorker() {

    override val adNetworkName: String = "AdMob"

    private var appOpenAd: AppOpenAd? = null
    /**
     * Comes from extras in initWorker; when it is missing, preload passes "" to the load call.
     */
    private var adUnitId: String? = null

    private var loadListener: LoadListener? = null
    private var playListener: PlayListener? = null

    override fun destroy() {
        super.destroy()

        appOpenAd = null

        loadListener = null
        playListener = null
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()}: init")

        adUnitId = extras?.getString("ad_unit_id")

        // The state stays INITIALIZING during setup and is set to NOTHING at the end, even when
        // the unit id check fails.
        FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
        AdNetworkSetting.setAdMob()
        val unitId = adUnitId
        // A blank unit id is only logged and reported; init goes on.
        if (unitId == null || unitId.isBlank()) {
            LogUtil.d("adfurikun", "${logPrefix()}: init is failed. ad_unit_id is empty")

            AdfurikunEventTracker.sendSevereError(null, "${logPrefix()}: init is failed. ad_unit_id is empty", mGetInfo, null, null, null)
        }
        mSdkVersion = AdNetworkSetting.getAdMobVersion()

        FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)
    }

    override fun isCheckParams(extras: Bundle?): Boolean = AdNetworkSetting.isCheckParams(extras, AdfurikunAdNetwork.AdNetwork.ADMOB)

    override fun isPrepared(): Boolean {
        // True only while a loaded ad is held. The dismiss and show-failure callbacks clear it.
        val isPrepared = appOpenAd != null
        LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isProvideTestMode(): Boolean = false

    override fun play() {
        super.play()

        // Nothing is shown when no ad is loaded or there is no current activity, though
        // super.play() has already run.
        appOpenAd?.let {
            AdfurikunSdk.currentActivity?.let { activity ->
                mIsPlaying = true
                // Clears any earlier failure so the dismiss of this showing can report finish.
                mIsFailedPlaying = false
                if (null == playListener) {
                    playListener = PlayListener(this)
                }
                // The callback is set before show so that every show event reaches PlayListener.
                it.fullScreenContentCallback = playListener
                it.show(activity)
            }
        }
    }

    override fun preload() {
        // notifyLoadSuccess and notifyLoadError clear mIsLoading.
        if (mIsLoading) {
            LogUtil.d("adfurikun", "${logPrefix()}: preload - already loading... skip")
            return
        }

        AdfurikunSdk.appContext?.let { context ->
            if (null == loadListener) {
                loadListener = LoadListener(this)
            }
            loadListener?.let {
                // Runs only when appContext exists, so the lookup id and start time are recorded
                // just before the request.
                super.preload()

                val request = AdRequest.Builder().build()
                AppOpenAd.load(context, adUnitId ?: "", request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, it)
            }
        }
    }

    private class LoadListener(val worker: AppOpenAdWorker_AdMob) : AppOpenAd.AppOpenAdLoadCallback() {
        override fun onAdLoaded(ad: AppOpenAd) {
            LogUtil.d("adfurikun", "${worker.logPrefix()}: AppOpenAdLoadCallback.onAdLoaded")
            // The ad is stored before the listener hears of success, so isPrepared is already true
            // in that callback.
            worker.appOpenAd = ad
            worker.notifyLoadSuccess()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            LogUtil.d("adfurikun", "${worker.logPrefix()}: AppOpenAdLoadCallback.onAdFailedToLoad code: ${error.code}")
            worker.notifyLoadError(error.code, error.message)
            worker.appOpenAd = null
        }
    }

    private class PlayListener(val worker: AppOpenAdWorker_AdMob) : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            LogUtil.d("adfurikun", "${worker.logPrefix()}: FullScreenContentCallback.onAdShowedFullScreenContent")
        }

        override fun onAdDismissedFullScreenContent() {
            LogUtil.d("adfurikun", "${worker.logPrefix()}: FullScreenContentCallback.onAdDismissedFullScreenContent")
            // The ad is dropped once it is dismissed, so the next play needs a new preload.
            worker.appOpenAd = null

            // Finish is reported only when the show did not fail; close is reported either way.
            if (worker.mIsFailedPlaying.not()) {
                worker.notifyFinishPlaying()
            }
            worker.notifyAdClose()
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            LogUtil.d("adfurikun", "${worker.logPrefix()}: FullScreenContentCallback.onAdFailedToShowFullScreenContent code: ${error.code}")
            worker.appOpenAd = null
            worker.notifyPlayFail(error.code, error.message)
        }

        override fun onAdImpression() {
            LogUtil.d("adfurikun", "${worker.logPrefix()}: FullScreenContentCallback.onAdImpression")
            // Play success is reported at the impression, not when the full-screen content is
            // shown.
            worker.notifyPlaySuccess()
        }

        override fun onAdClicked() {
            LogUtil.d("adfurikun", "${worker.logPrefix()}: FullScreenContentCallback.onAdClicked")
        }
    }
}
