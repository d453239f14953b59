package jp.tjkapp.adfurikunsdk.moviereward

/**
 * An ad object. MovieRewardTaskRunnable op 14 reports its prepare failure to [mListener].
 */
class AdfurikunObject(var mListener: AdfurikunObjectListener?)

interface AdfurikunObjectListener {
    fun onPrepareFailure(error: AdfurikunMovieError?)
}
