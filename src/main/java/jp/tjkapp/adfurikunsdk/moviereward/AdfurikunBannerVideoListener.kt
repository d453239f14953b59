package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The host's banner play callbacks: the impression (play start), a click and a play failure.
 */
interface AdfurikunBannerVideoListener {
    fun onBannerViewPlayStart(appId: String?)
    fun onBannerViewClicked(appId: String?)
    fun onBannerViewPlayFail(appId: String?, error: AdfurikunMovieError)
}
