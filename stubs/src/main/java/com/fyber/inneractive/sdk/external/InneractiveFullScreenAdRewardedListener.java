/* Stand-in for the Fyber Marketplace SDK's InneractiveFullScreenAdRewardedListener, for building and testing only. */
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullScreenAdRewardedListener {
    void onAdRewarded(InneractiveAdSpot spot);
}
