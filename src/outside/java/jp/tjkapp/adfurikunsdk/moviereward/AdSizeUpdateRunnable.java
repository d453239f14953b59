/*
 * Runnable that applies a width and height to an ad, with mode choosing both the target type and
 * the action. Modes 0 and 1 work on a LightAdWorker_Fan: 0 resizes its native and native banner
 * ads, and 1 sets them up against the current activity. Any other mode stores the size on an
 * AdfurikunLightAdBase, refreshes its layout parameters and passes the size on to its worker. The
 * target must be of the type its mode casts to.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

public final class AdSizeUpdateRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int width;
    public final int height;
    public AdSizeUpdateRunnable(Object target, int width, int height, int mode) {
        this.mode = mode;
        this.target = target;
        this.width = width;
        this.height = height;
    }
    @SuppressWarnings("ConstantConditions")
    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                LightAdWorker_Fan target = (LightAdWorker_Fan)this.target;
                LightAdWorker_Fan.Companion companion = LightAdWorker_Fan.Companion;
                Activity activity = AdfurikunSdk.INSTANCE.getCurrentActivity$sdk_release();
                // Without a current activity nothing changes, not even the native ad resize, which
                // does not itself take the activity.
                if (activity == null) {
                    return;
                }
                // The native ad and the banner ad are handled separately; either, both or neither
                // may be present.
                FanNativeAd nativeAd = target.fanNativeAd;
                if (nativeAd != null) {
                    nativeAd.changeNativeAdViewSize(width, height);
                }
                FanNativeBannerAd bannerAd = target.fanNativeBannerAd;
                if (bannerAd != null) {
                    bannerAd.changeNativeAdViewSize(activity, width, height);
                }
            } break;
            case 1: {
                LightAdWorker_Fan target = (LightAdWorker_Fan)this.target;
                LightAdWorker_Fan.Companion companion = LightAdWorker_Fan.Companion;
                Activity activity = AdfurikunSdk.INSTANCE.getCurrentActivity$sdk_release();
                if (activity == null) {
                    return;
                }
                FanNativeAd nativeAd = target.fanNativeAd;
                if (nativeAd != null) {
                    // Size and native options go only to the native ad; the banner setup takes
                    // just the activity.
                    nativeAd.setup(activity, width, height, target.nativeAdOption);
                }
                FanNativeBannerAd bannerAd = target.fanNativeBannerAd;
                if (bannerAd != null) {
                    bannerAd.setup(activity);
                }
            } break;
            default: {
                AdfurikunLightAdBase target = (AdfurikunLightAdBase)this.target;
                AdfurikunLightAdBase.Companion companion = AdfurikunLightAdBase.Companion;
                // The size is stored on the base before setLayoutParams so the new layout uses
                // these values, and the worker is then given the same size.
                target.adWidth = width;
                target.adHeight = height;
                target.setLayoutParams$sdk_release();
                LightAdWorker iWorker = target.lightAdWorker;
                if (iWorker != null) {
                    iWorker.changeAdSize(width, height);
                }
            } break;
        }
    }
}
