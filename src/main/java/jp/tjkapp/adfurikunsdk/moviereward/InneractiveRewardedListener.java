/*
 * Handles the Inneractive full-screen reward callback by writing one debug log line only; no
 * reward state or listener is updated.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener;

public final class InneractiveRewardedListener implements InneractiveFullScreenAdRewardedListener {

    @Override // com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
    public final void onAdRewarded(InneractiveAdSpot adspot) {
        LogUtil.Companion.d("adfurikun/x_RewardWorker_Fyber", "onAdRewarded");
    }
}
