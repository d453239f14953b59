package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID

/**
 * Loads a native ad frame: fetches its configuration (GetInfo), pre-initialises the first
 * networks (TaskRunnable kind 14) and loads the configured networks one after another until one
 * has an ad. When all fail, the host gets the load error with each network's error
 * (MovieRewardTaskRunnable op 26). Every load starts with new workers.
 */
open class NativeAdMediatorPassive(appId: String) : MediatorCommon(appId), GetInfo.GetInfoListener, NativeAdWorker.WorkerListener {
    var configrationData: AdInfo? = null
    var preInitLoop = 0
    var mLoadListener: AdfurikunNativeAdLoadListener? = null
    val mAdNetworkErrorList = ArrayList<AdNetworkError>()
    var mIsLoading = false
    private var loadIndex = 0
    // The worker whose load result is awaited
    private var loadingWorker: NativeAdWorker? = null

    fun requestGetInfo(settings: GetInfo.CacheExpirationSettings) {
        val getInfo = mGetInfo ?: GetInfo(mAppId, null, AdfurikunSdk.AD_TYPE_NATIVE, UUID.randomUUID().toString()).also {
            it.setGetInfoListener(this)
            mGetInfo = it
        }
        getInfo.getAdInfo(settings)?.let { start(it) }
    }

    override fun updateSuccess(adInfo: AdInfo) {
        mHandler?.post { start(adInfo) }
    }

    override fun updateFail(returnCode: Int, message: String?, e: Exception?) {
        LogUtil.d("adfurikun", "NativeAdMediator($mAppId): getInfo failed $returnCode $message")
        mHandler?.post(NativeAdMediatorTask(this as NativeAdMediator, 0))
    }

    private fun start(adInfo: AdInfo) {
        destroyWorkers()
        configrationData = adInfo
        mAdNetworkErrorList.clear()
        loadIndex = 0
        mHandler?.post(TaskRunnable(this, 14))
        loadNext()
        mHandler?.post(NativeAdMediatorTask(this as NativeAdMediator, 0))
    }

    /**
     * The worker of a configured network, created (isCreate) and initialised unless it exists,
     * loaded if isLoad. A network whose params are incomplete or whose SDK is missing gets none.
     */
    fun initialize(detail: AdInfoDetail, isCreate: Boolean, isLoad: Boolean): NativeAdWorker? {
        val key = convertMultipleAdNetworkKey(detail.adNetworkKey, detail.userAdId)
        val worker = mWorkerList?.firstOrNull { convertMultipleAdNetworkKey(it.adNetworkKey, it.mUserAdId) == key } as? NativeAdWorker
            ?: NativeAdWorker.createWorker(detail.adNetworkKey)?.takeIf { isCreate && it.isCheckParams(detail.convertParamToBundle()) }?.also {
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
        LogUtil.i("adfurikun", "NativeAdMediator($mAppId): no ad. $mAdNetworkErrorList")
        mHandler?.post(MovieRewardTaskRunnable(26, this, AdfurikunMovieError.MovieErrorType.NO_AD))
    }

    override fun onLoadSuccess(worker: NativeAdWorker, nativeAdInfo: AdfurikunNativeAdInfo?) {
        if (worker !== loadingWorker) {
            return
        }
        loadingWorker = null
        LogUtil.i("adfurikun", "onNativeAdLoadFinish: (広告枠ID:$mAppId, ${worker.adNetworkKey})")
        mLoadListener?.onNativeAdLoadFinish(nativeAdInfo, mAppId)
    }

    override fun onLoadFail(adNetworkError: AdNetworkError?) {
        loadingWorker ?: return
        loadingWorker = null
        adNetworkError?.let { mAdNetworkErrorList.add(it) }
        loadNext()
    }

    private fun destroyWorkers() {
        loadingWorker = null
        mWorkerList?.forEach { it.destroy() }
        mWorkerList?.clear()
    }

    open fun destroy() {
        destroyWorkers()
        mGetInfo?.destroy()
        mGetInfo = null
        mIsLoading = false
    }
}
