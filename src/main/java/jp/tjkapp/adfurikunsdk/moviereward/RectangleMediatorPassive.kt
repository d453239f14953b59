package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Loads a rectangle frame as a banner frame is loaded (the same workers ask their network for
 * the rectangle size), with the rectangle's listener: a failure of every network reaches it
 * through ViewableCallbackTask 1 with the key of the last network that failed.
 */
abstract class RectangleMediatorPassive(appId: String) : BannerMediatorPassive(appId, AdfurikunSdk.AD_TYPE_RECTANGLE, 15) {
    @JvmField
    var loadListener: AdfurikunRectangleLoadListener? = null
    @JvmField
    var adNetworkKey: String? = null

    override fun notifyLoadFinish(nativeAdInfo: AdfurikunNativeAdInfo?) {
        loadListener?.onRectangleLoadFinish(nativeAdInfo as? AdfurikunRectangleAdInfo, mAppId)
    }

    override fun notifyNoAd() {
        adNetworkKey = mAdNetworkErrorList.lastOrNull()?.adNetworkKey
        mHandler?.post(ViewableCallbackTask(1, this, AdfurikunMovieError.MovieErrorType.NO_AD))
    }
}
