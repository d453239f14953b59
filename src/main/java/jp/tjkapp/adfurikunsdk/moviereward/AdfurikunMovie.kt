package jp.tjkapp.adfurikunsdk.moviereward

object AdfurikunMovie {
    /**
     * The play events of a movie worker, reported to its mediator.
     */
    interface ADFListener {
        fun onStartPlaying(data: MovieData)

        fun onAdClose(data: MovieData)

        fun onFailedPlaying(data: MovieData, error: AdfurikunMovieError)
    }
}
