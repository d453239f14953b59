package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The host's native ad frame of one app id, shown in a view of width x height px: load() fetches
 * the frame's configuration and loads its networks until one has an ad, which the load listener
 * receives; play() shows that ad in getNativeAdView(), which the host puts in its layout;
 * destroy() releases the frame.
 */
class AdfurikunNativeAd(context: Context, val appId: String, width: Int, height: Int) {
    internal var mNativeAdPlayerView: AdfurikunNativeAdPlayerView? = AdfurikunNativeAdPlayerView(context, width, height)
    internal var mNativeAdInfo: AdfurikunNativeAdInfo? = null
    internal var mNativeAdVideoListener: AdfurikunNativeAdVideoListener? = null
    private var mLoadListener: AdfurikunNativeAdLoadListener? = null
    private val mMediator = NativeAdMediator(appId, AdfurikunViewHolder(width, height))

    init {
        mMediator.mLoadListener = object : AdfurikunNativeAdLoadListener {
            override fun onNativeAdLoadFinish(data: AdfurikunNativeAdInfo?, appId: String?) {
                mNativeAdInfo = data
                mLoadListener?.onNativeAdLoadFinish(data, appId)
            }

            override fun onNativeAdLoadError(error: AdfurikunMovieError, appId: String?) {
                mLoadListener?.onNativeAdLoadError(error, appId)
            }
        }
    }

    fun setAdfurikunNativeAdLoadListener(listener: AdfurikunNativeAdLoadListener?) {
        mLoadListener = listener
    }

    fun setAdfurikunNativeAdVideoListener(listener: AdfurikunNativeAdVideoListener?) {
        mNativeAdVideoListener = listener
    }

    fun load() = mMediator.load()

    fun getNativeAdView(): View? = mNativeAdPlayerView

    /**
     * Shows the loaded ad (MovieRewardTaskRunnable op 13) and starts it.
     */
    @JvmOverloads
    fun play(customParams: Map<String, String>? = null) {
        AdfurikunSdk.mainThreadHandler?.post(MovieRewardTaskRunnable(13, this, customParams))
    }

    fun destroy() {
        mNativeAdPlayerView?.destroy()
        mNativeAdPlayerView = null
        mNativeAdInfo = null
        mNativeAdVideoListener = null
        mLoadListener = null
        mMediator.mLoadListener = null
        mMediator.destroy()
    }
}

/**
 * The view a native ad plays in: prepare() puts the loaded worker's ad view in it, play() starts
 * the worker.
 */
class AdfurikunNativeAdPlayerView(context: Context, private val adWidth: Int, private val adHeight: Int) : FrameLayout(context) {
    private var worker: NativeAdWorker? = null

    fun prepare(nativeAdInfo: AdfurikunNativeAdInfo) {
        removeAllViews()
        worker = nativeAdInfo.nativeAdWorker?.also {
            it.setup(adWidth, adHeight)
            it.getNativeAdView()?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
                addView(view)
            }
        }
    }

    fun setAdfurikunNativeAdVideoListener(listener: AdfurikunNativeAdVideoListener?) {
        worker?.nativeAdVideoListener = listener
    }

    fun play(customParams: Map<String, String>?) {
        worker?.let {
            it.customParams = customParams
            it.play()
        }
    }

    fun destroy() {
        removeAllViews()
        worker = null
    }
}
