/* Stand-in for the InMobi SDK's InMobiBanner, for building and testing only. */
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;

/** A banner view: load fills it, its impression comes once it is attached to a window, a tap is a click. */
public class InMobiBanner extends FrameLayout {
    public enum AnimationType { ANIMATION_OFF }

    private final long placementId;
    private BannerAdEventListener listener;
    private boolean loaded;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
        setOnClickListener(v -> { if (listener != null && loaded) listener.onAdClicked(this, null); });
    }

    public void setListener(BannerAdEventListener listener) { this.listener = listener; }

    public void setBannerSize(int widthInDp, int heightInDp) {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new LayoutParams((int) (widthInDp * density), (int) (heightInDp * density)));
    }

    /**
     * The animation type is ignored.
     */
    public void setAnimationType(AnimationType type) { }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            // Fill depends only on InMobiSdk.isNoFill(), not on the placement, and no ad is
            // fetched, unlike the real SDK.
            if (InMobiSdk.isNoFill()) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus("NO_FILL"));
                return;
            }
            View ad = new View(getContext());
            ad.setBackgroundColor(Color.LTGRAY);
            removeAllViews();
            addView(ad, new LayoutParams(-1, -1));
            loaded = true;
            listener.onAdLoadSucceeded(this, new AdMetaInfo("creative-" + placementId));
        });
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null && loaded) listener.onAdImpression(this);
    }
}
