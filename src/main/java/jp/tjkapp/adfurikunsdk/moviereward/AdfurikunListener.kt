package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The host's listener of rewarded and interstitial video ads (AdfurikunSdk.primaryListener and
 * secondaryListener), called on the main thread.
 */
interface AdfurikunListener {
    fun onPrepareSuccess(appId: String)

    fun onPrepareFailure(appId: String, error: AdfurikunMovieError)

    fun onStartPlaying(data: MovieData)

    fun onFinishedPlaying(data: MovieData)

    fun onAdClose(data: MovieData)

    fun onFailedPlaying(data: MovieData, error: AdfurikunMovieError)
}
