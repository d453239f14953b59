/* Stand-in for the maio SDK's Interstitial, for building and testing only. */
package jp.maio.sdk.android.v2.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import jp.maio.sdk.android.v2.request.MaioRequest;

/** A zone id beginning with "nofill" fails to load; showing an ad that is not loaded fails. */
public final class Interstitial {
    private boolean loaded;

    private Interstitial() { }

    public static Interstitial loadAd(MaioRequest request, Context context, IInterstitialLoadCallback callback) {
        Interstitial ad = new Interstitial();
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

    public void show(Context context, IInterstitialShowCallback callback) {
        boolean wasLoaded = loaded;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) return;
            if (!wasLoaded) {
                callback.failed(this, 20100);
                return;
            }
            callback.opened(this);
            callback.closed(this);
        });
    }
}
