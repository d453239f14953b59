package jp.tjkapp.adfurikunsdk.moviereward

import com.five_corp.ad.FiveAdVideoReward

/**
 * Five rewarded video of one slot. Only TaskRunnable kind 2 reaches it: a retried load.
 */
class AdNetworkWorker_Five(private val slotId: String) {
    var mIsLoading = false
    var videoReward: FiveAdVideoReward? = null

    fun loadVideo() {
        val context = AdfurikunSdk.appContext ?: return
        videoReward = FiveAdVideoReward(context, slotId).also { it.loadAdAsync() }
    }
}
