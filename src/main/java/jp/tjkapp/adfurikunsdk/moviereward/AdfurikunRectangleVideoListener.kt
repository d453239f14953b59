package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The host's rectangle play callbacks: the impression (play start), a click and a play failure.
 */
interface AdfurikunRectangleVideoListener {
    fun onRectangleViewPlayStart(appId: String?)
    fun onRectangleViewClicked(appId: String?)
    fun onRectangleViewPlayFail(appId: String?, error: AdfurikunMovieError)
}
