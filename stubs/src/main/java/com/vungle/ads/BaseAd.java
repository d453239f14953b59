/* Stand-in for the Vungle SDK's BaseAd, for building and testing only. */
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** load answers through the listener after it returns; a placement id beginning with "nofill" fails with no fill. */
public abstract class BaseAd {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Context context;
    private final String placementId;
    private BaseAdListener adListener;
    private String creativeId;
    boolean loaded;

    BaseAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public String getPlacementId() { return placementId; }

    public String getCreativeId() { return creativeId; }

    public BaseAdListener getAdListener() { return adListener; }

    public void setAdListener(BaseAdListener adListener) { this.adListener = adListener; }

    public void load() {
        handler.post(() -> {
            BaseAdListener l = adListener;
            if (placementId.startsWith("nofill")) {
                if (l != null) l.onAdFailedToLoad(this, new VungleError(10001, "No fill for placement " + placementId));
                return;
            }
            creativeId = "creative-" + placementId;
            loaded = true;
            onLoaded();
            if (l != null) l.onAdLoaded(this);
        });
    }

    void onLoaded() { }
}
