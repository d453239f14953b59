package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Loads a native ad frame as ViewAdMediatorPassive does (pre-initialisation TaskRunnable kind 14),
 * every load with new workers. When all networks fail, the host gets the load error with each
 * network's error (MovieRewardTaskRunnable op 26).
 */
abstract class NativeAdMediatorPassive(appId: String) : ViewAdMediatorPassive(appId, AdfurikunSdk.AD_TYPE_NATIVE, 14) {
    var mLoadListener: AdfurikunNativeAdLoadListener? = null

    override val renewWorkers = true

    override fun notifyLoadFinish(nativeAdInfo: AdfurikunNativeAdInfo?) {
        mLoadListener?.onNativeAdLoadFinish(nativeAdInfo, mAppId)
    }

    override fun notifyNoAd() {
        mHandler?.post(MovieRewardTaskRunnable(26, this, AdfurikunMovieError.MovieErrorType.NO_AD))
    }
}
