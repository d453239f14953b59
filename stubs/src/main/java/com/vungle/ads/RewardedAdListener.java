/* Stand-in for the Vungle SDK's RewardedAdListener, for building and testing only. */
package com.vungle.ads;

public interface RewardedAdListener extends BaseAdListener {
    void onAdRewarded(BaseAd baseAd);
}
