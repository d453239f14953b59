/* Stand-in for the InMobi SDK's InMobiInterstitial, for building and testing only. */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import java.util.HashMap;

/** load answers through the listener; show displays, rewards and dismisses, or fails when not ready. */
public class InMobiInterstitial {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * Answers without any network request and fails only when InMobiSdk.isNoFill says so, whereas
     * the real SDK fetches the ad from its servers.
     */
    public void load() {
        handler.post(() -> {
            if (InMobiSdk.isNoFill()) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus("NO_FILL"));
                return;
            }
            AdMetaInfo info = new AdMetaInfo("creative-" + placementId);
            ready = true;
            listener.onAdFetchSuccessful(this, info);
            listener.onAdLoadSucceeded(this, info);
        });
    }

    public boolean isReady() { return ready; }

    public void show() {
        boolean wasReady = ready;
        ready = false;
        handler.post(() -> {
            if (!wasReady) {
                listener.onAdDisplayFailed(this);
                return;
            }
            listener.onAdWillDisplay(this);
            listener.onAdDisplayed(this, new AdMetaInfo("creative-" + placementId));
            listener.onAdImpression(this);
            HashMap<Object, Object> reward = new HashMap<>();
            reward.put("reward", 1);
            listener.onRewardsUnlocked(this, reward);
            listener.onAdDismissed(this);
        });
    }
}
