package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * Base of the rewarded / interstitial video workers. createWorker builds AdNetworkWorker_<Name>
 * by reflection from the configured network key. Load results go to the mediator through the
 * worker listener; play events go to the mediator (ADFListener) and, on the main thread, to the
 * host: the SDK listener of the frame's kind (primary for reward, secondary for interstitial) and
 * the frame's own listener if one is set.
 */
abstract class AdNetworkWorker : AdNetworkWorkerCommon() {
    private var mMovieListener: AdfurikunListener? = null
    private var mADFListener: AdfurikunMovie.ADFListener? = null
    private var mWorkerListener: AdNetworkWorkerListener? = null
    // False while the worker is only preloaded; the mediator turns it on when it plays the worker
    private var mNotifyCallbackValid = true
    private var mBannerKind = -1
    private var mLoadStartTime = 0L
    // Once per play: play() clears them
    var finishNotified = false
    private var closeNotified = false
    var isRewarded = false

    interface AdNetworkWorkerListener {
        fun onPrepareSuccess(worker: AdNetworkWorker)

        fun onPrepareFailure(worker: AdNetworkWorker, adNetworkError: AdNetworkError?)
    }

    val isRewardRequired: Boolean
        get() = !isInterstitial()

    fun isInterstitial(): Boolean = mBannerKind == AdfurikunSdk.AD_TYPE_INTERSTITIAL

    fun setMovieListener(listener: AdfurikunListener?) {
        mMovieListener = listener
    }

    fun setADFListener(listener: AdfurikunMovie.ADFListener?) {
        mADFListener = listener
    }

    fun setNotifyCallbackValid(valid: Boolean) {
        mNotifyCallbackValid = valid
    }

    fun setAdNetworkWorkerListener(listener: AdNetworkWorkerListener?) {
        mWorkerListener = listener
    }

    fun init(detail: AdInfoDetail, movieMediator: MovieMediator?) {
        mAppId = movieMediator?.mAppId
        mGetInfo = movieMediator?.mGetInfo
        initCommon(detail)
        initWorker()
        // Told of each activity created and destroyed until destroyed
        AdfurikunSdk.activityWatchers.add(this)
    }

    open fun resume() {
        mContext = AdfurikunSdk.appContext
    }

    open fun notifyActivityCreated(activity: Activity?) {}

    open fun notifyActivityDestroyed(activity: Activity?) {}

    override fun preload() {
        super.preload()
        createLookupId()
        mLoadStartTime = System.currentTimeMillis()
        AdfurikunEventTracker.sendAdLookup(null, adNetworkKey, mGetInfo, mLookupId)
    }

    /**
     * A load that took too long: the worker leaves the loading state so that it can load again. A
     * network that tells no load success (IronSource rewarded) is found prepared here.
     */
    fun returnDuringLoading() {
        mIsLoading = false
        if (isPrepared()) {
            notifyPrepareSuccess()
        }
    }

    override fun play() {
        super.play()
        AdfurikunSdk.isAdPlaying = true
        finishNotified = false
        closeNotified = false
        isRewarded = false
        FileUtil.clearFullscreenAdStatusTime(mAppId ?: "")
    }

    override fun destroy() {
        super.destroy()
        AdfurikunSdk.activityWatchers.remove(this)
        mMovieListener = null
        mADFListener = null
        mWorkerListener = null
    }

    fun getMovieData(): MovieData = MovieData(mAppId, adNetworkKey, adNetworkName)

    fun notifyPrepareSuccess() {
        mIsLoading = false
        LogUtil.d("adfurikun", "${logPrefix()}: prepare success")
        AdfurikunEventTracker.sendAdReady(null, adNetworkKey, 0, (System.currentTimeMillis() - mLoadStartTime) / 1000, mGetInfo, mLookupId)
        mWorkerListener?.onPrepareSuccess(this)
    }

    fun notifyLoadFail(adNetworkError: AdNetworkError) {
        mIsLoading = false
        LogUtil.d("adfurikun", "${logPrefix()}: prepare failure ${adNetworkError.errorCode} ${adNetworkError.errorMessage}")
        mWorkerListener?.onPrepareFailure(this, adNetworkError)
    }

    fun notifyPlayStart() {
        LogUtil.i("adfurikun", "onStartPlaying: [コールバック]動画視聴開始(アドネットワーク:$adNetworkName, アドネットワークキー:$adNetworkKey)")
        mImpressionLookupId = mLookupId
        markPlayStarted()
        Thread(ApiRecordTask(this, 1)).start()
        AdfurikunEventTracker.sendVideoImpression(null, adNetworkKey, customParams, mGetInfo, mImpressionLookupId, null)
        FileUtil.setPlayStartTimeInfo(mAppId ?: "", adNetworkKey)
        val data = getMovieData()
        mADFListener?.onStartPlaying(data)
        notifyHost(2) { it.onStartPlaying(data) }
    }

    override fun notifyFinishPlaying() {
        if (finishNotified) {
            return
        }
        finishNotified = true
        super.notifyFinishPlaying()
        notifyHost(0) { it.onFinishedPlaying(getMovieData()) }
    }

    fun notifyAdClose() {
        if (closeNotified) {
            return
        }
        closeNotified = true
        LogUtil.i("adfurikun", "onAdClose: [コールバック]広告を閉じた(アドネットワーク:$adNetworkName, アドネットワークキー:$adNetworkKey, reward:$isRewarded)")
        AdfurikunEventTracker.sendVideoClose(null, adNetworkKey, customParams, mGetInfo, mImpressionLookupId, null, null)
        FileUtil.setCloseTimeInfo(mAppId ?: "", adNetworkKey)
        val data = getMovieData()
        notifyHost(1) { it.onAdClose(data) }
        mADFListener?.onAdClose(data)
    }

    fun notifyFailedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        mIsFailedPlaying = true
        mIsPlaying = false
        LogUtil.i("adfurikun", "onFailedPlaying: [コールバック]動画再生失敗(アドネットワーク:$adNetworkName, code:$errorCode, message:$errorMessage)")
        AdfurikunEventTracker.sendVideoError(null, adNetworkKey, EventErrorInfo("play_error", errorCode, errorMessage), mGetInfo, mLookupId, null)
        FileUtil.setPlayFailTimeInfo(mAppId ?: "", adNetworkKey)
        val data = getMovieData()
        val error = AdfurikunMovieError(errorCode, errorMessage)
        if (mNotifyCallbackValid) {
            AdfurikunSdk.mainThreadHandler?.post(MovieFailureNotifier(data, error, if (isInterstitial()) 1 else 0))
            mMovieListener?.let { listener -> AdfurikunSdk.mainThreadHandler?.post { listener.onFailedPlaying(data, error) } }
        }
        mADFListener?.onFailedPlaying(data, error)
    }

    /**
     * Ends the play: the worker may load its next ad.
     */
    fun resetPlayState() {
        mIsPlaying = false
        mIsLoading = false
        AdfurikunSdk.releaseAdPlaying()
    }

    // type: 0 finished, 1 closed, 2 started (MovieListenerNotifier, +3 for the secondary listener)
    private fun notifyHost(type: Int, call: (AdfurikunListener) -> Unit) {
        if (!mNotifyCallbackValid) {
            return
        }
        val handler = AdfurikunSdk.mainThreadHandler ?: return
        handler.post(MovieListenerNotifier(getMovieData(), if (isInterstitial()) type + 3 else type))
        mMovieListener?.let { listener -> handler.post { call(listener) } }
    }

    companion object {
        /**
         * The worker of the configured network key, or null when the key is not a video network
         * of this SDK, its SDK is missing or the worker cannot be built.
         */
        fun createWorker(adNetworkKey: String, bannerKind: Int, detail: AdInfoDetail): AdNetworkWorker? {
            val (name, classPath) = when (adNetworkKey) {
                KEY_AMOAD -> Pair("AmoAd", "com.amoad.AMoAdInterstitialVideo")
                KEY_FYBER -> Pair("Fyber", "com.fyber.inneractive.sdk.external.InneractiveAdManager")
                KEY_INMOBI -> Pair("InMobi", "com.inmobi.sdk.InMobiSdk")
                KEY_IRONSOURCE -> Pair("IronSource", "com.ironsource.mediationsdk.IronSource")
                KEY_MAIO -> Pair("Maio", "jp.maio.sdk.android.v2.Version")
                KEY_VUNGLE -> Pair("Vungle", "com.vungle.ads.VungleAds")
                // In-house ads need no network SDK
                KEY_IN_HOUSE -> Pair("9998", "")
                KEY_RTB -> Pair("Rtb", "")
                else -> return null
            }
            if (!isEnable(adNetworkKey, classPath)) {
                return null
            }
            return try {
                val className = AdNetworkWorker::class.java.getPackage()?.name + ".AdNetworkWorker_" + name
                val worker = Class.forName(className).getConstructor(String::class.java).newInstance(adNetworkKey) as? AdNetworkWorker
                worker?.mBannerKind = bannerKind
                worker?.mUserAdId = detail.userAdId
                worker
            } catch (e: Exception) {
                LogUtil.e("adfurikun", "createWorker failed. $adNetworkKey")
                null
            }
        }

        const val KEY_AMOAD = "6050"
        const val KEY_FYBER = "6070"
        const val KEY_INMOBI = "6080"
        const val KEY_IRONSOURCE = "6020"
        const val KEY_MAIO = "6100"
        const val KEY_VUNGLE = "6040"
        const val KEY_IN_HOUSE = "9998"
        const val KEY_RTB = "9997"
    }
}
