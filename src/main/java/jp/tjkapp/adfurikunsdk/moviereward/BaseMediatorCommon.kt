package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler

/**
 * Base of the mediators: the frame's app id and configuration, its workers and those ready to
 * play, and the fill / no-fill event poll (MovieRewardTaskRunnable op 17, every 3 s).
 */
open class BaseMediatorCommon(@JvmField val mAppId: String) {
    var mGetInfo: GetInfo? = null
    var mHandler: Handler? = AdfurikunSdk.mainThreadHandler
    var mWorkerList: MutableList<AdNetworkWorkerCommon>? = ArrayList()
    var mPlayableList: MutableList<AdNetworkWorkerCommon>? = ArrayList()
    var mNoFillInterval = 0
    var mNoFillCount = 0
    var mIsFilled = false
    var noFilledCheckToEventTrack: Runnable? = null
    // Size of the view a native, banner or rectangle ad is shown in
    var mViewHolder: AdfurikunViewHolder? = null

    fun startNoFillCheck() {
        if (noFilledCheckToEventTrack == null) {
            val task = MovieRewardTaskRunnable(17, this, this)
            noFilledCheckToEventTrack = task
            mHandler?.postDelayed(task, 3000L)
        }
    }

    fun stopNoFillCheck() {
        noFilledCheckToEventTrack?.let { mHandler?.removeCallbacks(it) }
        noFilledCheckToEventTrack = null
    }
}
