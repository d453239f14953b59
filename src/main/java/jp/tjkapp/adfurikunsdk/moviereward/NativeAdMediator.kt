package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The mediator of a native ad frame: load() fetches the configuration on the main thread
 * (NativeAdMediatorTask 1), which then loads the networks; NativeAdMediatorTask 0 ends the request
 * and reports a configuration that could not be had.
 */
class NativeAdMediator(appId: String, viewHolder: AdfurikunViewHolder) : NativeAdMediatorPassive(appId) {
    init {
        mViewHolder = viewHolder
    }

    override fun createLoadTask(start: Boolean): Runnable = NativeAdMediatorTask(this, if (start) 1 else 0)

    fun notifyLoadError(error: AdfurikunMovieError) {
        LogUtil.i("adfurikun", "onNativeAdLoadError: (広告枠ID:$mAppId, $error)")
        mLoadListener?.onNativeAdLoadError(error, mAppId)
    }
}
