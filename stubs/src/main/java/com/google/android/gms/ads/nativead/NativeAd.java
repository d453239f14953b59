/* Stand-in for the Google Mobile Ads SDK's NativeAd, for building and testing only. */
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    final AdListener adListener;
    private final MediaContent mediaContent = new MediaContent();

    /** Made by the stand-in's AdLoader; the ad's events go to the loader's AdListener. */
    public NativeAd(AdListener adListener) { this.adListener = adListener; }

    public String getBody() { return "Stand-in native ad"; }

    public String getAdvertiser() { return "Stand-in advertiser"; }

    public MediaContent getMediaContent() { return mediaContent; }
}
