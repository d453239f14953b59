/* Stand-in for the Pangle SDK's PAGAppOpenAd, for building and testing only. */
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

/**
 * loadAd answers through the load listener; a slot id beginning with "nofill" fails with no fill.
 * show reports the ad shown, then dismissed; an ad shown a second time fails to show. An ad of a
 * slot id beginning with "noclose" never reports its dismiss, as when its activity is killed.
 */
public class PAGAppOpenAd {
    private PAGAppOpenAdInteractionCallback callback;
    private boolean shown;
    private final String slotId;

    private PAGAppOpenAd(String slotId) { this.slotId = slotId; }

    public static void loadAd(String slotId, PAGAppOpenRequest request, PAGAppOpenAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (slotId.startsWith("nofill")) listener.onError(20001, "no fill");
            else listener.onAdLoaded(new PAGAppOpenAd(slotId));
        });
    }

    public void setAdInteractionListener(PAGAppOpenAdInteractionCallback callback) { this.callback = callback; }

    public void show(Activity activity) {
        boolean again = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            PAGAppOpenAdInteractionCallback c = callback;
            if (c == null) return;
            if (again) {
                c.onAdShowFailed(new PAGErrorModel(-1, "the ad has already been shown"));
                return;
            }
            c.onAdShowed();
            if (!slotId.startsWith("noclose")) c.onAdDismissed();
        });
    }
}
