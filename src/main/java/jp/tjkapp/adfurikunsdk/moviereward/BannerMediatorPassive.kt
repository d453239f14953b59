package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Loads a banner frame as ViewAdMediatorPassive does (pre-initialisation TaskRunnable kind 9).
 * When all networks fail, the host gets the load error with each network's error
 * (MovieRewardTaskRunnable op 16). A rectangle frame loads the same way (RectangleMediatorPassive).
 */
abstract class BannerMediatorPassive(appId: String, adType: Int, preInitKind: Int = 9) : ViewAdMediatorPassive(appId, adType, preInitKind) {
    var mLoadListener: AdfurikunBannerLoadListener? = null

    override fun notifyLoadFinish(nativeAdInfo: AdfurikunNativeAdInfo?) {
        mLoadListener?.onBannerLoadFinish(nativeAdInfo as? AdfurikunBannerAdInfo, mAppId)
    }

    override fun notifyNoAd() {
        mHandler?.post(MovieRewardTaskRunnable(16, this, AdfurikunMovieError.MovieErrorType.NO_AD))
    }
}
