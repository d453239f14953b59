package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The host's listener of an AdfurikunAppOpenAd, called on the main thread.
 */
interface AdfurikunAppOpenAdListener {
    fun onPrepareSuccess(appId: String)

    fun onPrepareFailure(appId: String, error: AdfurikunMovieError)

    fun onStartPlaying(data: AppOpenAdData)

    fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError)

    fun onAdClose(data: AppOpenAdData)
}
