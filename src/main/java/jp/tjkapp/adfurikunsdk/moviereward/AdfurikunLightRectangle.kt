package jp.tjkapp.adfurikunsdk.moviereward

import android.view.ViewGroup

/**
 * A light rectangle ad of one app id, shown by [mWorker] in [mParentLayout] at width x height.
 * MovieRewardTaskRunnable ops 10 and 11 report its load result; op 9 plays a pending request.
 */
class AdfurikunLightRectangle(val appId: String, var width: Int, var height: Int, var mParentLayout: ViewGroup?) {
    var mLoadListener: AdfurikunRectangleLoadListener? = null
    val mADNWErrorList = ArrayList<AdNetworkError>()
    var mPlayPending: Any? = null
    var mWorker: LightAdWorker? = null

    fun setLayoutParams() {
        val layout = mParentLayout ?: return
        layout.layoutParams = (layout.layoutParams ?: ViewGroup.LayoutParams(width, height)).also {
            it.width = width
            it.height = height
        }
    }
}
