package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The mediator of a banner frame: load() fetches the configuration on the main thread
 * (BannerMediatorLoadTask 0), which then loads the networks; BannerMediatorLoadTask 1 ends the
 * request and reports a configuration that could not be had.
 */
class BannerMediator(appId: String) : BannerMediatorPassive(appId, AdfurikunSdk.AD_TYPE_BANNER) {
    fun load() {
        if (mIsLoading) {
            return
        }
        mIsLoading = true
        mHandler?.post(BannerMediatorLoadTask(this, 0))
    }

    override fun createLoadTask(type: Int): Runnable = BannerMediatorLoadTask(this, type)

    fun notifyLoadError(error: AdfurikunMovieError) {
        LogUtil.i("adfurikun", "onBannerLoadError: (広告枠ID:$mAppId, $error)")
        mLoadListener?.onBannerLoadError(error, mAppId)
    }
}
