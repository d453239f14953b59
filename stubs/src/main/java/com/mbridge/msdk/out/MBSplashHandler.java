/* Stand-in for the Mintegral SDK's MBSplashHandler, for building and testing only. */
package com.mbridge.msdk.out;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * preLoad answers through the load listener; a unit id beginning with "nofill" fails. show puts the
 * splash view (with the logo) into the given group, then reports it shown and dismissed; showing
 * an ad that is not ready fails.
 */
public class MBSplashHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MBridgeIds ids;
    private final String unitId;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private View logo;
    private int logoWidth;
    private int logoHeight;
    private boolean ready;

    public MBSplashHandler(String placementId, String unitId) {
        this.unitId = unitId;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    /**
     * The orientation is ignored here, whereas the real handler lays the splash out for it.
     */
    public void setOrientation(int orientation) { }

    public void setSplashLoadListener(MBSplashLoadListener listener) { loadListener = listener; }

    public void setSplashShowListener(MBSplashShowListener listener) { showListener = listener; }

    public void setLogoView(View view, int width, int height) {
        logo = view;
        logoWidth = width;
        logoHeight = height;
    }

    public boolean isReady() { return ready; }

    public void preLoad() {
        handler.post(() -> {
            if (loadListener == null) return;
            if (unitId.startsWith("nofill")) {
                loadListener.onLoadFailed(ids, "no fill", 1);
                return;
            }
            ready = true;
            loadListener.onLoadSuccessed(ids, 1);
        });
    }

    public void show(ViewGroup group) {
        boolean wasReady = ready;
        ready = false;
        handler.post(() -> {
            if (showListener == null) return;
            if (!wasReady) {
                showListener.onShowFailed(ids, "ad is not ready");
                return;
            }
            // Instead of a fetched creative, shows a plain dark grey view and removes it again on
            // the next main-loop turn.
            View splash = new View(group.getContext());
            splash.setBackgroundColor(Color.DKGRAY);
            group.addView(splash, new ViewGroup.LayoutParams(-1, -1));
            if (logo != null && logo.getParent() == null) group.addView(logo, new ViewGroup.LayoutParams(logoWidth, logoHeight));
            showListener.onShowSuccessed(ids);
            handler.post(() -> {
                group.removeView(splash);
                if (logo != null) group.removeView(logo);
                if (showListener != null) showListener.onDismiss(ids, 1);
            });
        });
    }

    public void onDestroy() {
        ready = false;
        loadListener = null;
        showListener = null;
    }
}
