package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.view.View

/**
 * The host's rectangle (300x250) of one app id: load() loads an ad of the frame's networks and
 * tells the load listener; with rectangleView in the layout, play() shows the loaded ad, whose
 * impression is counted once it is viewable; destroy() releases it.
 */
class AdfurikunRectangle(activity: Activity, appId: String, loadListener: AdfurikunRectangleLoadListener?) {
    private val mediator = RectangleMediator(appId)
    internal var mRectangleView: AdfurikunBannerView? = AdfurikunBannerView(activity, 300, 250)
    internal var mRectangleAdInfo: AdfurikunRectangleAdInfo? = null
    internal var mRectangleVideoListener: AdfurikunRectangleVideoListener? = null

    val rectangleView: View?
        get() = mRectangleView

    init {
        mediator.loadListener = object : AdfurikunRectangleLoadListener {
            override fun onRectangleLoadFinish(rectangleAdInfo: AdfurikunRectangleAdInfo?, appId: String?) {
                mRectangleAdInfo = rectangleAdInfo
                loadListener?.onRectangleLoadFinish(rectangleAdInfo, appId)
            }

            override fun onRectangleLoadError(error: AdfurikunMovieError, appId: String?) {
                loadListener?.onRectangleLoadError(error, appId)
            }
        }
    }

    fun setAdfurikunRectangleVideoListener(listener: AdfurikunRectangleVideoListener?) {
        mRectangleVideoListener = listener
    }

    fun load() = mediator.load()

    @JvmOverloads
    fun play(customParams: Map<String, String>? = null) {
        AdfurikunSdk.mainThreadHandler?.post(MovieRewardTaskRunnable(15, this, customParams))
    }

    fun destroy() {
        mRectangleView?.destroy()
        mRectangleView = null
        mRectangleAdInfo = null
        mediator.destroy()
    }
}
