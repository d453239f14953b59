package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID

/**
 * Loads a frame of view ads (banner, rectangle, native ad): fetches its configuration (GetInfo),
 * pre-initialises the first networks (TaskRunnable preInitKind) and loads the configured networks
 * one after another until one has an ad. When all fail, notifyNoAd tells the host, with each
 * network's error.
 */
abstract class ViewAdMediatorPassive(appId: String, private val adType: Int, private val preInitKind: Int) : MediatorCommon(appId),
    GetInfo.GetInfoListener, NativeAdWorker.WorkerListener {
    var configurationData: AdInfo? = null
    var preInitLoop = 0
    val mAdNetworkErrorList = ArrayList<AdNetworkError>()
    var mIsLoading = false
    private var loadIndex = 0
    // The worker whose load result is awaited
    private var loadingWorker: NativeAdWorker? = null
    // Whether every load starts with new workers
    protected open val renewWorkers = false

    fun load() {
        if (mIsLoading) {
            return
        }
        mIsLoading = true
        mHandler?.post(createLoadTask(true))
    }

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
        mHandler?.post(createLoadTask(false))
    }

    // The load task of this frame that requests the configuration (start) or that ends the request,
    // reporting a configuration that could not be had
    protected abstract fun createLoadTask(start: Boolean): Runnable

    protected abstract fun notifyLoadFinish(nativeAdInfo: AdfurikunNativeAdInfo?)

    protected abstract fun notifyNoAd()

    private fun start(adInfo: AdInfo) {
        if (renewWorkers) {
            destroyWorkers()
        }
        configurationData = adInfo
        mAdNetworkErrorList.clear()
        loadIndex = 0
        mHandler?.post(TaskRunnable(this, preInitKind))
        loadNext()
        mHandler?.post(createLoadTask(false))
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
        val details = configurationData?.adInfoDetailArray ?: return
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
