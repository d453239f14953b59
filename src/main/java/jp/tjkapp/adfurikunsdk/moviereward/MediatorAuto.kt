package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Loads the configured video networks one after another in the configuration's order (op 24)
 * until one is prepared, tells the host once per load whether an ad is ready, and plays the first
 * prepared worker in that order. After a close or a play failure it loads again.
 */
class MediatorAuto(appId: String, movieMediator: MovieMediator?) : MediatorPassive(appId, movieMediator) {
    val mAdNetworkErrorList = ArrayList<AdNetworkError>()
    private var mPrepareNotified = false
    private var mPlayingWorker: AdNetworkWorker? = null

    private val isInterstitial: Boolean
        get() = configurationData?.bannerKind == AdfurikunSdk.AD_TYPE_INTERSTITIAL

    override val mADFListener = object : AdfurikunMovie.ADFListener {
        override fun onStartPlaying(data: MovieData) {
            stopNoFillCheck()
        }

        override fun onAdClose(data: MovieData) {
            playEnded()
        }

        override fun onFailedPlaying(data: MovieData, error: AdfurikunMovieError) {
            playEnded()
        }
    }

    override val workerListener = object : AdNetworkWorker.AdNetworkWorkerListener {
        override fun onPrepareSuccess(worker: AdNetworkWorker) {
            watchLoading(worker, false)
            mPlayableList?.let { list ->
                if (!list.contains(worker)) {
                    list.add(worker)
                }
                val order = ArrayList(configurationData?.adInfoDetailArray?.map { convertMultipleAdNetworkKey(it.adNetworkKey, it.userAdId) } ?: emptyList())
                list.sortWith(AdNetworkOrderComparator(order, this@MediatorAuto, 0))
            }
            if (!mPrepareNotified) {
                mPrepareNotified = true
                LogUtil.i("adfurikun", "onPrepareSuccess: [コールバック]動画準備完了(広告枠ID:$mAppId, アドネットワークキー:${worker.adNetworkKey})")
                mHandler?.post(PrepareSuccessNotifier(mAppId, if (isInterstitial) 1 else 0))
                mMovieListener?.let { listener -> mHandler?.post { listener.onPrepareSuccess(mAppId) } }
            }
        }

        override fun onPrepareFailure(worker: AdNetworkWorker, adNetworkError: AdNetworkError?) {
            watchLoading(worker, false)
            // The network being loaded failed: its error is kept and the next configured one is tried
            if (worker === rewardedAdNetworkData) {
                rewardedAdNetworkData = null
                adNetworkError?.let { mAdNetworkErrorList.add(it) }
                val details = configurationData?.adInfoDetailArray ?: return
                val index = details.indexOfFirst { convertMultipleAdNetworkKey(it.adNetworkKey, it.userAdId) == convertMultipleAdNetworkKey(worker.adNetworkKey, worker.mUserAdId) }
                mHandler?.post(MovieRewardTaskRunnable(24, this@MediatorAuto, details.getOrNull(index + 1)))
            }
        }
    }

    /**
     * Starts a load with the frame's configuration: the top-priority network, the pre-initialised
     * networks, then the configured networks in order.
     */
    fun start(adInfo: AdInfo) {
        configurationData = adInfo
        mGetInfo = mMovieMediator?.mGetInfo
        mPrepareNotified = false
        mAdNetworkErrorList.clear()
        mHandler?.post(MovieRewardTaskRunnable(25, adInfo, this))
        mHandler?.post(TaskRunnable(this, 13))
        mHandler?.post(MovieRewardTaskRunnable(24, this, adInfo.adInfoDetailArray.firstOrNull()))
        startNoFillCheck()
    }

    /**
     * Loads the given configured network, or, when none is left (null), reports the prepare
     * failure with each network's error unless an ad is ready.
     */
    fun loadAdInfoDetail(detail: AdInfoDetail?) {
        if (detail == null) {
            if (mPlayableList.isNullOrEmpty() && !mPrepareNotified) {
                mPrepareNotified = true
                val error = AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD, ArrayList(mAdNetworkErrorList))
                LogUtil.i("adfurikun", "onPrepareFailure: [コールバック]動画準備失敗(広告枠ID:$mAppId, $error)")
                mHandler?.post(PrepareFailureNotifier(error, if (isInterstitial) 1 else 0, mAppId))
                mMovieListener?.let { listener -> mHandler?.post { listener.onPrepareFailure(mAppId, error) } }
            }
            return
        }
        rewardedAdNetworkData = null
        val worker = initialize(detail, true)
        if (worker == null) {
            // No worker for this network (unknown key, missing params or SDK): the next one is tried
            mAdNetworkErrorList.add(AdNetworkError(detail.adNetworkKey, null, "worker not created"))
            val details = configurationData?.adInfoDetailArray ?: return
            mHandler?.post(MovieRewardTaskRunnable(24, this, details.getOrNull(details.indexOf(detail) + 1)))
        } else if (worker.isPrepared()) {
            workerListener.onPrepareSuccess(worker)
        }
    }

    fun isPrepared(): Boolean = mPlayingWorker == null && mPlayableList?.any { it.isPrepared() } == true

    /**
     * Plays the first prepared worker; false when none is ready or an ad is playing.
     */
    fun play(customParams: Map<String, String>?): Boolean {
        if (mPlayingWorker != null) {
            return false
        }
        val worker = mPlayableList?.firstOrNull { it.isPrepared() } as? AdNetworkWorker ?: return false
        mPlayableList?.remove(worker)
        mPlayingWorker = worker
        worker.customParams = customParams
        worker.setNotifyCallbackValid(true)
        worker.play()
        return true
    }

    private fun playEnded() {
        mPlayingWorker = null
        configurationData?.let { start(it) }
    }

    override fun destroy() {
        super.destroy()
        mPlayingWorker = null
    }
}
