package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The host's callbacks for a native ad load.
 */
interface AdfurikunNativeAdLoadListener {
    fun onNativeAdLoadFinish(data: AdfurikunNativeAdInfo?, appId: String?)
    fun onNativeAdLoadError(error: AdfurikunMovieError, appId: String?)
}
