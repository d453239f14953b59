package jp.tjkapp.adfurikunsdk.moviereward

/**
 * A movie ad object. MovieRewardTaskRunnable op 12 reports its prepare failure to [mListener].
 */
class AdfurikunMovieObject(var mListener: AdfurikunMovieObjectListener?)

interface AdfurikunMovieObjectListener {
    fun onPrepareFailure(error: AdfurikunMovieError?)
}
