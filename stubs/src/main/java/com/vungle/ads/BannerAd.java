/* Stand-in for the Vungle SDK's BannerAd, for building and testing only. */
package com.vungle.ads;

import android.content.Context;

public class BannerAd extends BaseAd {
    private final BannerAdSize size;
    private BannerView view;

    public BannerAd(Context context, String placementId, BannerAdSize size) {
        super(context, placementId);
        this.size = size;
    }

    @Override
    void onLoaded() { view = new BannerView(this, size); }

    public BannerView getBannerView() { return view; }

    /**
     * Here it only detaches the view; the SDK's finishAd also destroys the ad.
     */
    public void finishAd() {
        BannerView v = view;
        view = null;
        if (v != null && v.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) v.getParent()).removeView(v);
    }
}
