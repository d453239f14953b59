/* Stand-in for the maio SDK's Rewarded, for building and testing only. */
package jp.maio.sdk.android.v2.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import jp.maio.sdk.android.v2.request.MaioRequest;
import jp.maio.sdk.android.v2.rewarddata.RewardData;

/** A zone id beginning with "nofill" fails to load; showing an ad that is not loaded fails. */
public final class Rewarded {
    private boolean loaded;

    private Rewarded() { }

    public static Rewarded loadAd(MaioRequest request, Context context, IRewardedLoadCallback callback) {
        Rewarded ad = new Rewarded();
        new Handler(Looper.getMainLooper()).post(() -> {
            String zone = request.getZoneId();
            if (zone == null || zone.startsWith("nofill")) {
                callback.failed(ad, 10100);
                return;
            }
            ad.loaded = true;
            callback.loaded(ad);
        });
        return ad;
    }

    public void show(Context context, IRewardedShowCallback callback) {
        boolean wasLoaded = loaded;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) return;
            if (!wasLoaded) {
                callback.failed(this, 20100);
                return;
            }
            callback.opened(this);
            callback.rewarded(this, new RewardData());
            callback.closed(this);
        });
    }
}
