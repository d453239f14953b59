/* Stand-in for the Vungle SDK's BannerView, for building and testing only. */
package com.vungle.ads;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

/** The banner's view: its impression comes once it is attached to a window, a tap is a click. */
public class BannerView extends FrameLayout {
    private final BannerAd ad;

    BannerView(BannerAd ad, BannerAdSize size) {
        super(ad.context);
        this.ad = ad;
        float density = getResources().getDisplayMetrics().density;
        View content = new View(ad.context);
        content.setBackgroundColor(Color.LTGRAY);
        addView(content, new LayoutParams((int) (size.width * density), (int) (size.height * density)));
        setOnClickListener(v -> { if (ad.getAdListener() != null) ad.getAdListener().onAdClicked(ad); });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BaseAdListener l = ad.getAdListener();
        if (l != null) {
            l.onAdStart(ad);
            l.onAdImpression(ad);
        }
    }
}
