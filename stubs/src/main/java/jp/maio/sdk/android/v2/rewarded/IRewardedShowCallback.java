/* Stand-in for the maio SDK's IRewardedShowCallback, for building and testing only. */
package jp.maio.sdk.android.v2.rewarded;

import jp.maio.sdk.android.v2.rewarddata.RewardData;

public interface IRewardedShowCallback {
    void opened(Rewarded ad);
    void closed(Rewarded ad);
    void clicked(Rewarded ad);
    void failed(Rewarded ad, int errorCode);
    void rewarded(Rewarded ad, RewardData data);
}
