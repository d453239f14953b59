package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID

/**
 * Loads a banner frame: fetches its configuration (GetInfo), pre-initialises the first networks
 * (TaskRunnable kind 9) and loads the configured networks one after another until one has an
 * ad. When all fail, the host gets the load error with each network's error
 * (MovieRewardTaskRunnable op 16). A rectangle frame loads the same way (RectangleMediatorPassive).
 */
abstract class BannerMediatorPassive(appId: String, private val adType: Int) : MediatorCommon(appId),
    GetInfo.GetInfoListener, NativeAdWorker.WorkerListener {
    var configrationData: AdInfo? = null
    var preInitLoop = 0
    var mLoadListener: AdfurikunBannerLoadListener? = null
    val mAdNetworkErrorList = ArrayList<AdNetworkError>()
    var mIsLoading = false
    private var loadIndex = 0
    // The worker whose load result is awaited
    private var loadingWorker: NativeAdWorker? = null

    // The pre-initialisation kind of TaskRunnable for this frame
    protected open val preInitKind = 9

    fun requestGetInfo(settings: GetInfo.CacheExpirationSettings) {
        val getInfo = mGetInfo ?: GetInfo(mAppId, null, adType, UUID.randomUUID().toString()).also {
            it.setGetInfoListener(this)
            mGetInfo = it
        }
        getInfo.getAdInfo(settings)?.let { start(it) }
    }

    override fun updateSuccess(adInfo: AdInfo) {
        mHandler?.post { start(adInfo) }
    }

    override fun updateFail(returnCode: Int, message: String?, e: Exception?) {
        LogUtil.d("adfurikun", "${javaClass.simpleName}($mAppId): getInfo failed $returnCode $message")
        mHandler?.post(createLoadTask(1))
    }

    // BannerMediatorLoadTask or RectangleMediatorLoadTask of this frame
    protected abstract fun createLoadTask(type: Int): Runnable

    private fun start(adInfo: AdInfo) {
        configrationData = adInfo
        mAdNetworkErrorList.clear()
        loadIndex = 0
        mHandler?.post(TaskRunnable(this, preInitKind))
        loadNext()
        mHandler?.post(createLoadTask(1))
    }

    /**
     * The worker of a configured network, created (isCreate) and initialised unless it exists,
     * loaded if isLoad. A network whose params are incomplete or whose SDK is missing gets none.
     */
    fun initialize(detail: AdInfoDetail, isCreate: Boolean, isLoad: Boolean): NativeAdWorker? {
        val key = convertMultipleAdNetworkKey(detail.adNetworkKey, detail.userAdId)
        val worker = mWorkerList?.firstOrNull { convertMultipleAdNetworkKey(it.adNetworkKey, it.mUserAdId) == key } as? NativeAdWorker
            ?: (if (isCreate) NativeAdWorker.createWorker(detail.adNetworkKey) else null)?.takeIf { it.isCheckParams(detail.convertParamToBundle()) }?.also {
                it.mWorkerListener = this
                it.init(detail, this, mAppId)
                mWorkerList?.add(it)
            } ?: return null
        if (isLoad) {
            loadingWorker = worker
            worker.preload()
        }
        return worker
    }

    private fun loadNext() {
        val details = configrationData?.adInfoDetailArray ?: return
        while (loadIndex < details.size) {
            val detail = details[loadIndex++]
            if (initialize(detail, true, true) != null) {
                return
            }
            mAdNetworkErrorList.add(AdNetworkError(detail.adNetworkKey, errorMessage = "not available"))
        }
        LogUtil.i("adfurikun", "${javaClass.simpleName}($mAppId): no ad. $mAdNetworkErrorList")
        notifyNoAd()
    }

    override fun onLoadSuccess(worker: NativeAdWorker, nativeAdInfo: AdfurikunNativeAdInfo?) {
        if (worker !== loadingWorker) {
            return
        }
        loadingWorker = null
        LogUtil.i("adfurikun", "${javaClass.simpleName}($mAppId): load finish ${worker.adNetworkKey}")
        notifyLoadFinish(nativeAdInfo)
    }

    override fun onLoadFail(adNetworkError: AdNetworkError?) {
        loadingWorker ?: return
        loadingWorker = null
        adNetworkError?.let { mAdNetworkErrorList.add(it) }
        loadNext()
    }

    protected open fun notifyLoadFinish(nativeAdInfo: AdfurikunNativeAdInfo?) {
        mLoadListener?.onBannerLoadFinish(nativeAdInfo as? AdfurikunBannerAdInfo, mAppId)
    }

    protected open fun notifyNoAd() {
        mHandler?.post(MovieRewardTaskRunnable(16, this, AdfurikunMovieError.MovieErrorType.NO_AD))
    }

    open fun destroy() {
        loadingWorker = null
        mWorkerList?.forEach { it.destroy() }
        mWorkerList?.clear()
        mGetInfo?.destroy()
        mGetInfo = null
        mIsLoading = false
    }
}
