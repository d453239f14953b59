package jp.tjkapp.adfurikunsdk.moviereward

import com.unity3d.ads.UnityAds

/**
 * Unity Ads video of one placement. Only TaskRunnable kind 4 reaches it: a retried load.
 */
class AdNetworkWorker_UnityAds(private val placementId: String) {
    var mIsLoading = false

    fun loadVideo() {
        UnityAds.load(placementId)
    }
}
