/* Stand-in for the Vungle SDK's BaseAdListener, for building and testing only. */
package com.vungle.ads;

public interface BaseAdListener {
    void onAdLoaded(BaseAd baseAd);
    void onAdStart(BaseAd baseAd);
    void onAdImpression(BaseAd baseAd);
    void onAdEnd(BaseAd baseAd);
    void onAdClicked(BaseAd baseAd);
    void onAdLeftApplication(BaseAd baseAd);
    void onAdFailedToLoad(BaseAd baseAd, VungleError error);
    void onAdFailedToPlay(BaseAd baseAd, VungleError error);
}
