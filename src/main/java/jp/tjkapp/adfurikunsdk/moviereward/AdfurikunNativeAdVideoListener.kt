package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The host's callbacks for a playing native ad.
 */
interface AdfurikunNativeAdVideoListener {
    fun onNativeAdViewPlayStart(appId: String?)
    fun onNativeAdViewPlayFinish(appId: String?, isVideoAd: Boolean)
    fun onNativeAdViewPlayFail(appId: String?, error: AdfurikunMovieError)
    fun onNativeAdViewClicked(appId: String?)
}
