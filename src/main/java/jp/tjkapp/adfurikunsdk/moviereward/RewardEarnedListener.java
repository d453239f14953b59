/*
 * Logs the reward type and amount from the Google Mobile Ads earned-reward callback; nothing else
 * is done with the reward.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public final class RewardEarnedListener implements OnUserEarnedRewardListener {

    @Override // com.google.android.gms.ads.OnUserEarnedRewardListener
    public final void onUserEarnedReward(RewardItem rewardItem) {
        LogUtil.Companion.d("adfurikun/AdManagerRewardWorkerBase", "onUserEarnedReward rewardType:" + rewardItem.getType() + ",amount=" + rewardItem.getAmount());
    }
}
