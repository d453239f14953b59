package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The host's rectangle load callbacks, called on the main thread with the app id.
 */
interface AdfurikunRectangleLoadListener {
    fun onRectangleLoadFinish(rectangleAdInfo: AdfurikunRectangleAdInfo?, appId: String?)
    fun onRectangleLoadError(error: AdfurikunMovieError, appId: String?)
}
