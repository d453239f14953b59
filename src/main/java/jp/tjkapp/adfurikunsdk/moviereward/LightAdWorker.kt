package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import android.view.ViewGroup

/**
 * The worker of a light native or rectangle ad: the network's ad view, sized by setup and shown
 * by play (MovieRewardTaskRunnable ops 8 and 9). Load results go to both listeners (ops 20, 21).
 */
open class LightAdWorker(val adNetworkKey: String) {
    var mLoadWorkerListener: WorkerListener? = null
    var mMediatorWorkerListener: WorkerListener? = null
    var mLookupId: String? = null
    var adView: View? = null
    var vimpTarget: ViewGroup? = null
        private set
    var customParams: Map<String, String>? = null
        private set

    interface WorkerListener {
        fun onLoadSuccess(worker: LightAdWorker, nativeAdInfo: AdfurikunNativeAdInfo?)

        fun onLoadFail(adNetworkError: AdNetworkError?)
    }

    fun setup(width: Int, height: Int) {
        adView?.layoutParams = ViewGroup.LayoutParams(width, height)
    }

    // The view whose visibility counts the impression
    fun setVimpTargetView(view: ViewGroup?) {
        vimpTarget = view
    }

    fun setupCustomParams(params: Map<String, String>?) {
        customParams = params
    }

    fun play() {
        adView?.visibility = View.VISIBLE
    }

    fun notifyLoadSuccess(nativeAdInfo: AdfurikunNativeAdInfo?) {
        AdfurikunSdk.mainThreadHandler?.post(MovieRewardTaskRunnable(20, this, nativeAdInfo))
    }

    fun notifyLoadFail(adNetworkError: AdNetworkError) {
        AdfurikunSdk.mainThreadHandler?.post(MovieRewardTaskRunnable(21, this, adNetworkError))
    }
}
