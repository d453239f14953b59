package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The mediator of a banner frame: load() fetches the configuration on the main thread
 * (BannerMediatorLoadTask 0), which then loads the networks; BannerMediatorLoadTask 1 ends the
 * request and reports a configuration that could not be had.
 */
class BannerMediator(appId: String) : BannerMediatorPassive(appId, AdfurikunSdk.AD_TYPE_BANNER) {
    override fun createLoadTask(start: Boolean): Runnable = BannerMediatorLoadTask(this, if (start) 0 else 1)

    fun notifyLoadError(error: AdfurikunMovieError) {
        LogUtil.i("adfurikun", "onBannerLoadError: (広告枠ID:$mAppId, $error)")
        mLoadListener?.onBannerLoadError(error, mAppId)
    }
}
