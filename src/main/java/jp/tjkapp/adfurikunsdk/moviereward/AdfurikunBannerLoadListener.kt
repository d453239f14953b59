package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The host's banner load callbacks, called on the main thread with the app id.
 */
interface AdfurikunBannerLoadListener {
    fun onBannerLoadFinish(bannerAdInfo: AdfurikunBannerAdInfo?, appId: String?)
    fun onBannerLoadError(error: AdfurikunMovieError, appId: String?)
}
