/*
 * Forwards Google Mobile Ads AdListener events for a native ad to the owning AdMobNativeAd's
 * Listener. A load failure passes on its error code, and an opened ad is reported as a click. An
 * impression is reported only for ads without video, and the other callbacks only call super.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class AdMobAdListener(val adMobNativeAd: AdMobNativeAd): AdListener() {
    override fun onAdImpression() {
        super.onAdImpression()

        // Nothing is reported when mNativeAd or its mediaContent is null.
        adMobNativeAd.mNativeAd?.mediaContent?.let {
            if (!it.hasVideoContent()) {
                adMobNativeAd.listener?.onAdImpression()
            }
        }
    }

    override fun onAdClicked() {
        super.onAdClicked()
    }

    override fun onAdClosed() {
        super.onAdClosed()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        super.onAdFailedToLoad(adError)

        adMobNativeAd.listener?.onLoadFail(adError.code)
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
    }

    override fun onAdOpened() {
        super.onAdOpened()

        adMobNativeAd.listener?.onClick()
    }
}
