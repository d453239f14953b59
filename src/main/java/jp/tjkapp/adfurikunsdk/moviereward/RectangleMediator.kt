package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The mediator of a rectangle frame: load() fetches the configuration on the main thread
 * (RectangleMediatorLoadTask 0), which then loads the networks; RectangleMediatorLoadTask 1 ends
 * the request and reports a configuration that could not be had.
 */
class RectangleMediator(appId: String) : RectangleMediatorPassive(appId) {
    override fun createLoadTask(start: Boolean): Runnable = RectangleMediatorLoadTask(this, if (start) 0 else 1)

    fun notifyLoadError(error: AdfurikunMovieError) {
        LogUtil.i("adfurikun", "onRectangleLoadError: (広告枠ID:$mAppId, $error)")
        loadListener?.onRectangleLoadError(error, mAppId)
    }
}
