package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/**
 * FAN light worker. MovieRewardTaskRunnable op 22 loads its native ad or native banner ad; with
 * neither set (none in this version), the load fails.
 */
class LightAdWorker_Fan(adNetworkKey: String) : LightAdWorker(adNetworkKey) {
    var mLoadStartTime = 0L
    var mFanNativeAd: FanNativeAd? = null
    var mFanNativeBannerAd: FanNativeBannerAd? = null

    interface FanNativeAd {
        fun load(activity: Activity, placementId: String)
    }

    interface FanNativeBannerAd {
        fun load(activity: Activity, placementId: String)
    }
}
