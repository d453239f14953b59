/*
 * Click handler for native and interstitial ad views that chooses its action by mode: 0 opens the
 * in-house ad's landing page, 1 flips the ad's toggle state, and any other value closes and
 * finishes the interstitial. The target is cast to the type each mode needs, so mode and target
 * type must match or the cast throws.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.view.View;

public final class NativeAdClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public NativeAdClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        switch (this.mode) {
            case 0: {
                AdfurikunInHouseNativeAd target = (AdfurikunInHouseNativeAd)this.target;
                NativeAdWorker_9998 nativeWorker = AdfurikunInHouseNativeAd.nativeAdWorker;
                NativeAdWorker_9998.ClickValidTiming timing = null;
                if (nativeWorker != null) {
                    timing = nativeWorker.getClickValidTiming();
                }
                // Blocks the click only when timing is FINISH and playback has not ended; a null
                // worker gives null timing, which passes this check but then finds no worker
                // below.
                if (timing != NativeAdWorker_9998.ClickValidTiming.FINISH || target.isFinishedPlaying) {
                    nativeWorker = AdfurikunInHouseNativeAd.nativeAdWorker;
                    if (nativeWorker != null) {
                        String lpUrl = nativeWorker.getLpUrl();
                        if (lpUrl != null) {
                            // onClick is reported only after the browser open returns true.
                            if (Util.Companion.openExternalBrowser(lpUrl)) {
                                nativeWorker = AdfurikunInHouseNativeAd.nativeAdWorker;
                                if (nativeWorker != null) {
                                    nativeWorker.onClick();
                                }
                            }
                        }
                    }
                }
            } break;
            case 1: {
                AdfurikunInHouseNativeAd target = (AdfurikunInHouseNativeAd)this.target;
                boolean toggled = !target.isToggled;
                target.setToggled(toggled);
            } break;
            default: {
                AdfurikunInterAd target = (AdfurikunInterAd)this.target;
                // The close notification runs first, then the screen is finished.
                target.onClose();
                target.finish();
            } break;
        }
    }
}
