/*
 * Google Mobile Ads native-ad-loaded callback whose handler is empty; the loaded NativeAd is
 * neither kept nor used.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import com.google.android.gms.ads.nativead.NativeAd;

public final class RewardNativeAdLoadedListener implements NativeAd.OnNativeAdLoadedListener {

    @Override // com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener
    public final void onNativeAdLoaded(NativeAd nativeAd) {
    }
}
