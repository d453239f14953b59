package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The view a banner or rectangle ad is shown in (widthDp x heightDp): prepare puts the loaded
 * network's view into it, play starts its viewability check.
 */
class AdfurikunBannerView(context: Context, private val widthDp: Int, private val heightDp: Int) : FrameLayout(context) {
    private var worker: NativeAdWorker? = null

    fun prepare(adInfo: AdfurikunNativeAdInfo) {
        removeAllViews()
        worker = adInfo.nativeAdWorker
        worker?.getNativeAdView()?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            addView(view, LayoutParams(Util.convertDpToPx(context, widthDp), Util.convertDpToPx(context, heightDp), Gravity.CENTER))
        }
    }

    fun setAdfurikunBannerVideoListener(listener: AdfurikunBannerVideoListener?) {
        worker?.bannerVideoListener = listener
    }

    fun setAdfurikunRectangleVideoListener(listener: AdfurikunRectangleVideoListener?) {
        worker?.rectangleVideoListener = listener
    }

    fun play(customParams: Map<String, String>?) {
        worker?.customParams = customParams
        worker?.play()
    }

    fun destroy() {
        removeAllViews()
        worker = null
    }
}
