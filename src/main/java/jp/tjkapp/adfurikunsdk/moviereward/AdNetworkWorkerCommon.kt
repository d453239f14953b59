package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import java.util.UUID
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * Base of every ad network worker (movie, app open, native, banner). It holds what the workers
 * share: the frame's app id, the network params from the configuration, the load and play flags
 * and the lookup ids the events carry. ApiRecordTask reads mContext and mAppId as fields.
 */
abstract class AdNetworkWorkerCommon {
    abstract val adNetworkKey: String
    abstract val adNetworkName: String

    @JvmField
    var mContext: Context? = null
    @JvmField
    var mAppId: String? = null
    var mUserAdId: String? = null
    var mAdMediaId: String? = null
    var mPreloadKey = 0
    var mAdInfoDetail: AdInfoDetail? = null
    var mGetInfo: GetInfo? = null
    var mOriginalAdNetworkName: String? = null
    // Params of this network in the configuration (AdInfoDetail.convertParamToBundle)
    var extras: Bundle? = null
    var customParams: Map<String, String>? = null
    var mIsTestMode = false
    var mSdkVersion: String? = null
    var mCreativeId: String? = null
    var mIsLoading = false
    var mIsPlaying = false
    var mIsFailedPlaying = false
    var mLookupId: String? = null
    var mImpressionLookupId: String? = null
    // Waiting for a network SDK that is not initialised yet: one retry every 3 s until the timeout
    var retryCount = 0
    var retryTimeoutSec = 30

    abstract fun initWorker()

    abstract fun isCheckParams(extras: Bundle?): Boolean

    abstract fun isPrepared(): Boolean

    abstract fun isProvideTestMode(): Boolean

    fun logPrefix(): String = "${javaClass.simpleName}($adNetworkKey)"

    /**
     * Takes over what every worker needs from the configuration entry, before initWorker.
     */
    fun initCommon(info: AdInfoDetail) {
        mAdInfoDetail = info
        mContext = AdfurikunSdk.appContext
        mUserAdId = info.userAdId
        mOriginalAdNetworkName = adNetworkName
        extras = info.convertParamToBundle()
        mIsTestMode = isProvideTestMode() && AdfurikunSdk.isTestDevice()
    }

    open fun preload() {
        mIsLoading = true
    }

    open fun play() {
        mIsFailedPlaying = false
    }

    open fun destroy() {
        mIsLoading = false
        mIsPlaying = false
        extras = null
        customParams = null
    }

    fun createLookupId() {
        mLookupId = UUID.randomUUID().toString()
    }

    fun markPlayStarted() {
        mIsPlaying = true
    }

    /**
     * Init failed: logged and sent as a severe error; the worker stays without an ad.
     */
    fun notifyInitFailed(message: String) {
        LogUtil.e("adfurikun", message)
        mIsLoading = false
        AdfurikunEventTracker.sendSevereError(null, message, mGetInfo, mAppId)
    }

    /**
     * The load failed: sends the load error event of this lookup. isRetry tells a failure after
     * which the network may be loaded again.
     */
    fun sendLoadFail(adNetworkKey: String, errorCode: Int = 0, errorMessage: String? = "", isRetry: Boolean = false) {
        LogUtil.d("adfurikun", "${logPrefix()}: load failed. code: $errorCode, message: $errorMessage, retry: $isRetry")
        AdfurikunEventTracker.sendVideoError(null, adNetworkKey, EventErrorInfo("load_error", errorCode, errorMessage), mGetInfo, mLookupId, null)
    }

    /**
     * The ad was watched to the end: recorded through the record API.
     */
    open fun notifyFinishPlaying() {
        LogUtil.d("adfurikun", "${logPrefix()}: finish playing")
        Thread(ApiRecordTask(this, 0)).start()
    }

    companion object {
        /**
         * A network is usable when its SDK (a class of classPath) is in the app.
         */
        fun isEnable(adNetworkKey: String, classPath: String): Boolean {
            val exists = Util.isExistLibrary(classPath)
            if (!exists) {
                LogUtil.d("adfurikun", "$adNetworkKey: sdk $classPath not found")
            }
            return exists
        }
    }
}
