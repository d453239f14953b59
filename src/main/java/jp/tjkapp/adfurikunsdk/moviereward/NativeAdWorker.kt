package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * Base of the workers whose ad is a view the host shows (native, banner, rectangle). Load results
 * reach the mediator through mWorkerListener, play events reach the host's video listeners, all on
 * the main thread. The impression (play start) is counted once the view passes the viewability
 * check.
 */
abstract class NativeAdWorker : AdNetworkWorkerCommon() {
    var mediator: BaseMediatorCommon? = null
    var mWorkerListener: WorkerListener? = null
    var rectangleVideoListener: AdfurikunRectangleVideoListener? = null
    var bannerVideoListener: AdfurikunBannerVideoListener? = null
    var nativeAdVideoListener: AdfurikunNativeAdVideoListener? = null
    private var viewableChecker: ViewableChecker? = null
    private var loadStartTime = 0L

    interface WorkerListener {
        fun onLoadSuccess(worker: NativeAdWorker, nativeAdInfo: AdfurikunNativeAdInfo?)
        fun onLoadFail(adNetworkError: AdNetworkError?)
    }

    abstract fun getNativeAdView(): View?

    /**
     * Takes the mediator's app id and configuration, then initialises the network SDK.
     */
    fun init(info: AdInfoDetail, mediator: BaseMediatorCommon?, appId: String?) {
        this.mediator = mediator
        mAppId = appId
        mGetInfo = mediator?.mGetInfo
        initCommon(info)
        initWorker()
    }

    open fun setup(width: Int, height: Int) {}

    open fun changeAdSize(width: Int, height: Int) {}

    open fun resume() {}

    open fun pause() {}

    override fun preload() {
        super.preload()
        createLookupId()
        loadStartTime = System.currentTimeMillis()
        AdfurikunEventTracker.sendAdLookup(mediator, adNetworkKey, mGetInfo, mLookupId)
    }

    fun notifyLoadSuccess(nativeAdInfo: AdfurikunNativeAdInfo?) {
        mIsLoading = false
        val time = (System.currentTimeMillis() - loadStartTime) / 1000
        AdfurikunEventTracker.sendAdReady(mediator, adNetworkKey, 0, time, mGetInfo, mLookupId)
        AdfurikunSdk.mainThreadHandler?.post(MovieRewardTaskRunnable(29, this, nativeAdInfo))
    }

    fun notifyLoadFail(adNetworkError: AdNetworkError) {
        mIsLoading = false
        AdfurikunSdk.mainThreadHandler?.post(MovieRewardTaskRunnable(27, this, adNetworkError))
    }

    /**
     * Vungle's load error with the network's own code and message (its notifyLoadFail follows).
     */
    fun notifyLoadError(adNetworkKey: String, errorCode: Int, errorMessage: String?) {
        sendLoadFail(adNetworkKey, errorCode, errorMessage)
    }

    /**
     * The impression: recorded, sent as an event and reported to the host as play start.
     */
    open fun notifyMovieStart() {
        mImpressionLookupId = mLookupId
        markPlayStarted()
        AdfurikunEventTracker.sendVideoImpression(mediator, adNetworkKey, customParams, mGetInfo, mLookupId, mAppId)
        Thread(ApiRecordTask(this, 1)).start()
        AdfurikunSdk.mainThreadHandler?.post(AdEventTask(this, 0))
    }

    fun notifyMovieFinish(isVideoAd: Boolean) {
        mIsPlaying = false
        notifyFinishPlaying()
        AdfurikunSdk.mainThreadHandler?.post { nativeAdVideoListener?.onNativeAdViewPlayFinish(mAppId, isVideoAd) }
    }

    fun notifyMovieFailed(error: AdfurikunMovieError, errorCode: Int = 0, errorMessage: String? = "", statusCode: Int = 0) {
        mIsFailedPlaying = true
        LogUtil.d("adfurikun", "${logPrefix()}: play failed. code: $errorCode, message: $errorMessage, status: $statusCode")
        AdfurikunEventTracker.sendVideoError(mediator, adNetworkKey, EventErrorInfo("play_error", errorCode, errorMessage), mGetInfo, mLookupId, mAppId)
        AdfurikunSdk.mainThreadHandler?.post(MovieRewardTaskRunnable(28, this, error))
    }

    fun notifyClick() {
        AdfurikunSdk.mainThreadHandler?.post(AdEventTask(this, 2))
    }

    /**
     * Starts the viewability check of the ad view with the configured pixel rate, display time
     * and interval; passing it reports the impression.
     */
    fun createViewableChecker() {
        val view = getNativeAdView() ?: return
        val adInfo = mGetInfo?.adInfo
        viewableChecker?.stopCheckViewable()
        viewableChecker = ViewableChecker(
            logPrefix(),
            adInfo?.vimpPixelRate ?: 50,
            adInfo?.vimpDisplayTime ?: 1000L,
            adInfo?.vimpTimerInterval ?: 1000L
        ).apply {
            onStartRenderCallback = { LogUtil.d("adfurikun", "${logPrefix()}: render start") }
            onViewableCallback = { notifyMovieStart() }
            // A banner is a still view: nothing to pause, the check ends once it is viewable.
            if (this@NativeAdWorker !is BannerWorker) {
                onPauseCallback = { pause() }
                onResumeCallback = { resume() }
            }
            startCheckViewable(view)
        }
    }

    override fun destroy() {
        viewableChecker?.stopCheckViewable()
        viewableChecker = null
        mWorkerListener = null
        rectangleVideoListener = null
        bannerVideoListener = null
        nativeAdVideoListener = null
        super.destroy()
    }

    companion object {
        /**
         * The worker of a configured network key, or null for an unknown key or a network whose
         * SDK is not in the app.
         */
        fun createWorker(adNetworkKey: String): NativeAdWorker? = try {
            when (adNetworkKey) {
                AdNetworkWorker.KEY_IN_HOUSE -> NativeAdWorker_9998()
                AdNetworkWorker.KEY_AMOAD -> NativeAdWorker_AmoAd(adNetworkKey)
                AdNetworkWorker.KEY_FYBER -> BannerWorker_Fyber(adNetworkKey)
                AdNetworkWorker.KEY_INMOBI -> BannerWorker_InMobi(adNetworkKey)
                AdNetworkWorker.KEY_VUNGLE -> BannerWorker_Vungle(adNetworkKey)
                else -> null
            }
        } catch (e: LinkageError) {
            LogUtil.e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
            null
        }
    }
}
