/*
 * Wraps the Fyber Marketplace (Inneractive) fullscreen SDK for the AdNetworkWorker lifecycle.
 * initWorker checks app_id and placement_id, stores the placement and initializes the SDK. preload
 * calls loadVideo, which releases any previous spot, builds a new spot with a fullscreen unit
 * controller and video content controller, and requests an ad whose result arrives through a
 * request listener. play attaches event, reward and video listeners to the selected unit
 * controller, applies the mute option and shows the ad on the current activity. The spot, the
 * content controller and the four listener fields are shared state that releaseAd clears together,
 * at the start of every load, on dismissal and on destroy.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.VideoContentListener

class AdNetworkWorker_Fyber internal constructor(override val adNetworkKey: String) : AdNetworkWorker() {

    override val adNetworkName: String get() {
        return "Fyber"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Holds the ad spot from the latest loadVideo. It is null before the first load and after
     * releaseAd.
     */
    private var spot: InneractiveAdSpot? = null
    /**
     * Kept so play can attach the video listener and releaseAd can destroy it.
     */
    private var contentController: InneractiveFullscreenVideoContentController? = null
    /**
     * Starts empty and is set only when initWorker finds both ids non-blank.
     */
    private var placementId: String = ""
    private var requestListener: InneractiveAdSpot.RequestListener? = null
    private var eventsListener: InneractiveFullscreenAdEventsListener? = null
    private var rewardedListener: InneractiveFullScreenAdRewardedListener? = null
    private var videoContentListener: VideoContentListener? = null

    override fun initWorker() {
        LogUtil.d("adfurikun", "${logPrefix()}: fyber init")
        // With no application context, initWorker returns without saving state and without
        // notifying failure.
        val context = AdfurikunSdk.getAppContext() ?: return

        // パラメータチェック
        val appId = extras?.getString("app_id")
        val placementId = extras?.getString("placement_id")
        // Both ids must be non-blank. If either is missing, SDK initialization is skipped and
        // notifyInitFailed reports it.
        if (!appId.isNullOrBlank() && !placementId.isNullOrBlank()) {
            FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
            // Copies the checked local into the field, which the smart cast lets it assign as a
            // non-null String.
            this.placementId = placementId
            // SDK初期化
            AdNetworkSetting.setFyber()
            InneractiveAdManager.initialize(context, appId, FyberMarketplaceInitListener())
            mSdkVersion = InneractiveAdManager.getVersion()
            LogUtil.d("adfurikun", "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")
            // The state returns to NOTHING as soon as initialize returns. It does not wait for the
            // init listener.
            FileUtil.saveAdnwState(mAppId, adNetworkKey, FileUtil.AdnwState.NOTHING)
        } else {
            val message = "${logPrefix()}: init is failed. app_id or spot_id is empty"
            LogUtil.d("adfurikun", message)
            notifyInitFailed(message)
        }
    }

    override fun isPrepared(): Boolean {
        // Readiness comes only from the spot, so a released or never-created spot gives false.
        val isPrepared = spot?.isReady == true
        LogUtil.d("adfurikun", "${logPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.FYBER)
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.v("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }
        // Unlike a posted call, loadVideo runs directly on the calling thread.
        loadVideo()
    }

    override fun play() {
        super.play()
        // super.play() has already run when a missing activity returns early, so nothing is shown
        // and mIsPlaying keeps its old value.
        val activity = AdfurikunSdk.getCurrentActivity() ?: return

        // If no unit controller is selected, or it is not a fullscreen controller, play shows
        // nothing and leaves mIsPlaying as it was.
        spot?.selectedUnitController?.let { unitController ->
            (unitController as? InneractiveFullscreenUnitController)?.let { fullscreenAd ->
                if (eventsListener == null) {
                    // The listener is built once and then reused. releaseAd clears it, so the
                    // first play after each reload builds a new one.
                    eventsListener = object : InneractiveFullscreenAdEventsListener {
                        override fun onAdEnteredErrorState(
                            spot: InneractiveAdSpot?,
                            e: InneractiveUnitController.AdDisplayError?
                        ) {
                            LogUtil.d("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdEnteredErrorState adSpotId: ${spot?.requestedSpotId}, message: ${e?.message}")
                        }

                        override fun onAdDismissed(spot: InneractiveAdSpot?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdDismissed adSpotId: ${spot?.requestedSpotId}")

                            // 動画ではない広告はクローズ時に再生完了を通知
                            spot?.adContent?.let {
                                // If adContent is null, no finish notification is sent on close.
                                if (!it.isVideoAd) {
                                    notifyFinishPlaying()
                                }
                            }

                            notifyAdClose()

                            resetPlayState()
                            // The spot is released right after closing, so isPrepared stays false
                            // until the next preload.
                            releaseAd()
                        }

                        override fun onAdImpression(spot: InneractiveAdSpot?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdImpression adSpotId: ${spot?.requestedSpotId}")
                            // Play start is reported on impression, not when show is called.
                            notifyPlayStart()
                        }

                        override fun onAdClicked(spot: InneractiveAdSpot?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdClicked adSpotId: ${spot?.requestedSpotId}")
                        }

                        override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdWillOpenExternalApp adSpotId: ${spot?.requestedSpotId}")
                        }

                        override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdWillCloseInternalBrowser adSpotId: ${spot?.requestedSpotId}")
                        }
                    }
                }
                fullscreenAd.eventsListener = eventsListener

                // The rewarded listener is attached only when a reward is required.
                if (isRewardRequired) {
                    if (rewardedListener == null) {
                        rewardedListener = InneractiveRewardedListener()
                    }
                    fullscreenAd.setRewardedListener(rewardedListener)
                }

                // contentController comes from the latest loadVideo. After releaseAd it is null,
                // and no video listener is attached.
                contentController?.let { controller ->
                    if (videoContentListener == null) {
                        videoContentListener = object : VideoContentListener {
                            override fun onCompleted() {
                                LogUtil.d("adfurikun", "${logPrefix()}: VideoContentListener.onCompleted")
                                // Finish for video ads comes from the content controller.
                                // Non-video ads report finish on dismissal instead.
                                notifyFinishPlaying()
                            }

                            override fun onPlayerError() {
                                LogUtil.d("adfurikun", "${logPrefix()}: VideoContentListener.onPlayerError")
                                // Play state is not reset here. Only onAdDismissed calls
                                // resetPlayState and releaseAd.
                                notifyFailedPlaying()
                            }

                            override fun onProgress(totalDurationInMsec: Int, positionInMsec: Int) {
                            }
                        }
                    }
                    controller.setEventsListener(videoContentListener)
                }

                // The mute option is applied just before show, so a change to soundStatus takes
                // effect on the next play.
                applyMuteSetting()
                fullscreenAd.show(activity)
                // mIsPlaying is set only after show has been called, and only on the fullscreen
                // path.
                mIsPlaying = true
            }
        }
    }

    override fun destroy() {
        super.destroy()
        // Releasing clears the spot, the content controller and all listener fields, so a later
        // play finds no selected unit controller.
        releaseAd()
    }

    // MARK: - 広告準備＆終了
    private fun loadVideo() {
        // A spot left from an earlier load is released before the new one replaces it
        releaseAd()
        // 広告取得
        spot = InneractiveAdSpotManager.get().createSpot()
        placementId.let { placementId ->
            val unitController = InneractiveFullscreenUnitController()
            val contentController = InneractiveFullscreenVideoContentController()
            this.contentController = contentController
            unitController.addContentController(contentController)
            // super.preload() and the request run only when createSpot returned a spot.
            spot?.let { spot ->
                super.preload()

                // The unit controller already holds the content controller when it is added, so
                // the spot is fully assembled before requestAd.
                spot.addUnitController(unitController)

                val request = InneractiveAdRequest(placementId)
                // releaseAd runs at the top of loadVideo, so this field is always null here and
                // each load gets a new request listener.
                if (requestListener == null) {
                    requestListener = object : InneractiveAdSpot.RequestListener {
                        override fun onInneractiveFailedAdRequest(spot: InneractiveAdSpot?, errorCode: InneractiveErrorCode?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${spot?.requestedSpotId}, errorCode: ${errorCode?.name}")
                            val errorMessage = errorCode?.name
                            // The error code name serves as the message, sent with code 0. A null
                            // errorCode gives a null message.
                            sendLoadFail(adNetworkKey,0, errorMessage, true)
                            notifyLoadFail(
                                AdNetworkError(
                                    adNetworkKey,
                                    null,
                                    errorMessage
                                )
                            )
                        }
                        override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot?) {
                            LogUtil.d("adfurikun", "${logPrefix()}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${spot?.requestedSpotId}")
                            // Success only reports readiness. The ad is shown later by play
                            // through spot.selectedUnitController.
                            notifyPrepareSuccess()
                        }
                    }
                }
                spot.setRequestListener(requestListener)
                spot.requestAd(request)
            }
        }
    }

    private fun releaseAd() {
        // The content controller is destroyed before the spot that holds its unit controller.
        contentController?.destroy()
        contentController = null
        spot?.destroy()
        spot = null

        requestListener = null
        eventsListener = null
        videoContentListener = null
        rewardedListener = null
    }

    companion object {
        /**
         * Reads the global soundStatus: ENABLE unmutes and DISABLE mutes. Any other value returns
         * before setMuteVideo, leaving the SDK's current mute setting as it is.
         */
        private fun applyMuteSetting() {
            val isMute = when (AdfurikunMovieOptions.soundStatus) {
                AdfurikunSdk.Sound.ENABLE -> {
                    false
                }
                AdfurikunSdk.Sound.DISABLE -> {
                    true
                }
                else -> {
                    return
                }
            }
            InneractiveAdManager.setMuteVideo(isMute)
        }
    }
}
