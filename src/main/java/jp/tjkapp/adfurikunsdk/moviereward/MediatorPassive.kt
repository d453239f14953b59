package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Creates and initialises the configured video workers of a frame and watches their loading: a
 * load that does not answer within the configuration's adnw timeout is started again
 * (MovieRewardTaskRunnable op 23).
 */
abstract class MediatorPassive(appId: String, @JvmField val mMovieMediator: MovieMediator?) : MediatorCommon(appId) {
    var configurationData: AdInfo? = null
    var preInitLoop = 0
    // The worker of the network being loaded now
    var rewardedAdNetworkData: AdNetworkWorker? = null
    var mTopPriorityWorker: AdNetworkWorker? = null
    var mMovieListener: AdfurikunListener? = null
    abstract val mADFListener: AdfurikunMovie.ADFListener
    abstract val workerListener: AdNetworkWorker.AdNetworkWorkerListener
    private val loadingWatch = HashMap<AdNetworkWorker, Runnable>()

    fun findWorker(detail: AdInfoDetail): AdNetworkWorker? {
        val key = convertMultipleAdNetworkKey(detail.adNetworkKey, detail.userAdId)
        return (listOfNotNull(mTopPriorityWorker) + (mWorkerList ?: emptyList<AdNetworkWorkerCommon>())).firstOrNull {
            convertMultipleAdNetworkKey(it.adNetworkKey, it.mUserAdId) == key
        } as? AdNetworkWorker
    }

    /**
     * Creates the worker of a configured network unless it exists, and loads it if isLoad. A
     * network whose params are incomplete or whose SDK is missing gets no worker (null).
     */
    fun initialize(detail: AdInfoDetail, isLoad: Boolean): AdNetworkWorker? {
        val worker = findWorker(detail) ?: AdNetworkWorker.createWorker(detail.adNetworkKey, configurationData?.bannerKind ?: -1, detail)?.takeIf {
            it.isCheckParams(detail.convertParamToBundle())
        }?.also {
            it.setMovieListener(mMovieListener)
            it.setADFListener(mADFListener)
            it.setAdNetworkWorkerListener(workerListener)
            it.init(detail, mMovieMediator)
            mWorkerList?.add(it)
        } ?: return null
        if (isLoad && !worker.mIsPlaying && !worker.isPrepared()) {
            worker.resume()
            watchLoading(worker, true)
            // Set before the load, so that a failure reported during preload moves on to the next network
            rewardedAdNetworkData = worker
            worker.preload()
        }
        return worker
    }

    /**
     * isStart: (re)starts the load timeout of the worker unless it is prepared; false stops it.
     */
    fun watchLoading(worker: AdNetworkWorker, isStart: Boolean) {
        loadingWatch.remove(worker)?.let { mHandler?.removeCallbacks(it) }
        if (isStart && !worker.isPrepared()) {
            val task = MovieRewardTaskRunnable(23, worker, this)
            loadingWatch[worker] = task
            mHandler?.postDelayed(task, (configurationData?.adnwTimeout ?: 3) * 1000L)
        }
    }

    open fun destroy() {
        loadingWatch.values.forEach { mHandler?.removeCallbacks(it) }
        loadingWatch.clear()
        stopNoFillCheck()
        mWorkerList?.forEach { it.destroy() }
        mTopPriorityWorker?.destroy()
        mWorkerList?.clear()
        mPlayableList?.clear()
        mTopPriorityWorker = null
        rewardedAdNetworkData = null
    }
}
