package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import java.util.UUID

/**
 * App-open ads of one app id. load fetches the configuration, creates one worker per network
 * (MovieRewardTaskRunnable op 3) and preloads them. The first worker loaded reports prepare
 * success (TaskRunnable kind 6); every worker failed reports prepare failure (op 1). play shows
 * the first prepared worker in configuration order (op 2), once per load.
 */
class AdfurikunAppOpenAd @JvmOverloads constructor(
    appId: String,
    listener: AdfurikunAppOpenAdListener?,
    appLogoIcon: Int? = null
) : BaseMediatorCommon(appId), GetInfo.GetInfoListener {
    internal var mListener = listener
    internal val mAppLogoIcon = appLogoIcon
    internal val mAdNetworkErrorList = ArrayList<AdNetworkError>()
    internal var mPlayableWorker: AppOpenAdWorker? = null
    internal var mIsPlayed = false
    private var prepareNotified = false

    internal val mWorkerListener = object : AppOpenAdWorker.WorkerListener {
        override fun onLoadSuccess(adNetworkKey: String) {
            if (!prepareNotified) {
                prepareNotified = true
                mHandler?.post(TaskRunnable(this@AdfurikunAppOpenAd, 6))
            }
        }

        override fun onLoadFail(adNetworkError: AdNetworkError) {
            mAdNetworkErrorList.add(adNetworkError)
            if (!prepareNotified && mAdNetworkErrorList.size >= (mWorkerList?.size ?: 0)) {
                notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.NO_AD)
            }
        }

        override fun onStartPlaying(adData: AppOpenAdData) {
            mListener?.onStartPlaying(adData)
        }

        override fun onFailedPlaying(adData: AppOpenAdData, movieError: AdfurikunMovieError) {
            mListener?.onFailedPlaying(adData, movieError)
        }

        override fun onAdClose(adData: AppOpenAdData) {
            mListener?.onAdClose(adData)
        }
    }

    /**
     * Loads the ads; the listener hears onPrepareSuccess or onPrepareFailure.
     */
    fun load() {
        mIsPlayed = false
        prepareNotified = false
        mAdNetworkErrorList.clear()
        if (!mWorkerList.isNullOrEmpty()) {
            preloadWorkers()
            return
        }
        val getInfo = mGetInfo ?: GetInfo(mAppId, null, AdfurikunSdk.AD_TYPE_APP_OPEN, UUID.randomUUID().toString()).also {
            it.setGetInfoListener(this)
            mGetInfo = it
        }
        getInfo.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)?.let { updateSuccess(it) }
    }

    /**
     * Shows the first prepared ad over the activity. A second play of the same load plays nothing.
     */
    fun play(activity: Activity?) {
        mPlayableWorker = mWorkerList?.firstOrNull { it.isPrepared() } as AppOpenAdWorker?
        mHandler?.post(MovieRewardTaskRunnable(2, this, activity))
    }

    fun destroy() {
        mWorkerList?.forEach { it.destroy() }
        mWorkerList?.clear()
        mPlayableWorker = null
        mGetInfo?.destroy()
        mGetInfo = null
        mListener = null
    }

    override fun updateSuccess(adInfo: AdInfo) {
        mHandler?.post {
            MovieRewardTaskRunnable(3, adInfo, this).run()
            preloadWorkers()
        }
    }

    override fun updateFail(returnCode: Int, message: String?, e: Exception?) {
        notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
    }

    private fun preloadWorkers() {
        val workers = mWorkerList
        if (workers.isNullOrEmpty()) {
            notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.NO_AD)
        } else {
            workers.toList().forEach { it.preload() }
        }
    }

    private fun notifyPrepareFailure(errorType: AdfurikunMovieError.MovieErrorType) {
        prepareNotified = true
        mHandler?.post(MovieRewardTaskRunnable(1, this, errorType))
    }
}
