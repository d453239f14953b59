/* Stand-in for the Vungle SDK's RewardedAd, for building and testing only. */
package com.vungle.ads;

import android.content.Context;

public class RewardedAd extends BaseFullscreenAd {
    public RewardedAd(Context context, String placementId) { super(context, placementId); }
}
