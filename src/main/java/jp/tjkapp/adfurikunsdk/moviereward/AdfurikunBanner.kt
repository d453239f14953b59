package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.view.View

/**
 * The host's banner (320x50) of one app id: load() loads an ad of the frame's networks and tells
 * the load listener; with bannerView in the layout, play() shows the loaded ad, whose impression
 * is counted once it is viewable; destroy() releases it.
 */
class AdfurikunBanner(activity: Activity, appId: String, loadListener: AdfurikunBannerLoadListener?) {
    private val mediator = BannerMediator(appId)
    internal var mBannerView: AdfurikunBannerView? = AdfurikunBannerView(activity, 320, 50)
    internal var mBannerAdInfo: AdfurikunBannerAdInfo? = null
    internal var mBannerVideoListener: AdfurikunBannerVideoListener? = null

    val bannerView: View?
        get() = mBannerView

    init {
        mediator.mLoadListener = object : AdfurikunBannerLoadListener {
            override fun onBannerLoadFinish(bannerAdInfo: AdfurikunBannerAdInfo?, appId: String?) {
                mBannerAdInfo = bannerAdInfo
                loadListener?.onBannerLoadFinish(bannerAdInfo, appId)
            }

            override fun onBannerLoadError(error: AdfurikunMovieError, appId: String?) {
                loadListener?.onBannerLoadError(error, appId)
            }
        }
    }

    fun setAdfurikunBannerVideoListener(listener: AdfurikunBannerVideoListener?) {
        mBannerVideoListener = listener
    }

    fun load() = mediator.load()

    @JvmOverloads
    fun play(customParams: Map<String, String>? = null) {
        AdfurikunSdk.mainThreadHandler?.post(MovieRewardTaskRunnable(4, this, customParams))
    }

    fun destroy() {
        mBannerView?.destroy()
        mBannerView = null
        mBannerAdInfo = null
        mediator.destroy()
    }
}
