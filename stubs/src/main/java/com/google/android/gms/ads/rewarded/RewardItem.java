/* Stand-in for the Google Mobile Ads SDK's RewardItem, for building and testing only. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();
    int getAmount();
}
