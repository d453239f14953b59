/*
 * Applies width and height to a NativeAdWorker_Fan's FAN views on the current activity. Action 0
 * resizes existing views, and any other value sets them up, with the native ad also given the
 * worker's nativeAdOption. Both paths stop when there is no current activity. The native ad and
 * the native banner ad are each handled only when present, so a worker holding only one of them
 * still gets that one done.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

// Resizes or sets up the FAN native ad views on the current activity.
public final class FanNativeAdSizeTask implements Runnable {

    public final int action; // 0 = resize; else setup
    public final int height;
    public final int width;
    public final NativeAdWorker_Fan fanWorker;

    /**
     * The constructor takes width before height, and action last.
     */
    public FanNativeAdSizeTask(NativeAdWorker_Fan fanWorker, int width, int height, int action) {
        this.action = action;
        this.fanWorker = fanWorker;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        int h = height;
        int w = width;
        NativeAdWorker_Fan worker = fanWorker;
        if (action == 0) { // resize
            NativeAdWorker_Fan.Companion companion = NativeAdWorker_Fan.Companion;
            Activity activity = AdfurikunSdk.INSTANCE.getCurrentActivity$sdk_release();
            if (activity == null) {
                return;
            }
            FanNativeAd fanNativeAd = worker.fanNativeAd;
            if (fanNativeAd != null) {
                // Resizing the native ad needs no activity, but resizing the banner ad does.
                fanNativeAd.changeNativeAdViewSize(w, h);
            }
            FanNativeBannerAd fanNativeBannerAd = worker.fanNativeBannerAd;
            if (fanNativeBannerAd != null) {
                fanNativeBannerAd.changeNativeAdViewSize(activity, w, h);
            }
            return;
        }

        // setup
        NativeAdWorker_Fan.Companion companion2 = NativeAdWorker_Fan.Companion;
        Activity activity2 = AdfurikunSdk.INSTANCE.getCurrentActivity$sdk_release();
        if (activity2 == null) {
            return;
        }
        FanNativeAd fanNativeAd2 = worker.fanNativeAd;
        if (fanNativeAd2 != null) {
            fanNativeAd2.setup(activity2, w, h, worker.nativeAdOption);
        }
        FanNativeBannerAd fanNativeBannerAd2 = worker.fanNativeBannerAd;
        if (fanNativeBannerAd2 != null) {
            // Banner setup takes only the activity; width and height are not passed to it.
            fanNativeBannerAd2.setup(activity2);
        }
    }
}
