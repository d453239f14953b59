/*
 * Drives the lifecycle of an AdfurikunNativeAd on whatever thread runs the task. Pause and resume
 * forward to both the ad base and the player view. Destroy destroys the player view, detaches the
 * container from its parent, removes the base, and clears the listener, holder and view
 * references. Action 0 raises the activity's overlay layout. Every step null-checks the ad's
 * fields, so after a destroy a later pause, resume or destroy skips each step, and action 0 does
 * nothing because containerView is null.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

// Native ad actions: 0 = bring the overlay layout to front, 1 = pause, 2 = destroy, otherwise resume.
public final class NativeAdLifecycleTask implements Runnable {

    public final int action;
    public final AdfurikunNativeAd nativeAd;

    public NativeAdLifecycleTask(AdfurikunNativeAd nativeAd, int action) {
        this.action = action;
        this.nativeAd = nativeAd;
    }

    @Override
    public final void run() {
        AdfurikunNativeAd ad = nativeAd;
        switch (action) {
            case 1: // pause
                {
                    AdfurikunNativeAd.Companion companion = AdfurikunNativeAd.Companion;
                    AdfurikunNativeAdBase base = ad.nativeAdBase;
                    if (base != null) {
                        base.pause();
                    }
                    AdfurikunNativeAdPlayerView view = ad.playerView;
                    if (view != null) {
                        view.pause();
                    }
                }
                return;
            // Java matches default only when no case label matches, so placing it before cases 2
            // and 0 does not change which branch runs; each branch ends the switch, so there is no
            // fall-through.
            default: // resume
                {
                    AdfurikunNativeAd.Companion companion = AdfurikunNativeAd.Companion;
                    AdfurikunNativeAdBase base = ad.nativeAdBase;
                    if (base != null) {
                        base.resume();
                    }
                    AdfurikunNativeAdPlayerView view = ad.playerView;
                    if (view != null) {
                        view.resume();
                    }
                }
                return;
            case 2: // destroy
                {
                    AdfurikunNativeAd.Companion companion = AdfurikunNativeAd.Companion;
                    AdfurikunNativeAdPlayerView view = ad.playerView;
                    if (view != null) {
                        view.destroy();
                    }
                    ad.playerView = null;

                    View rootView = ad.containerView;
                    if (rootView != null) {
                        ViewParent parent = rootView.getParent();
                        // When the container has no parent, or a parent that is not a ViewGroup,
                        // nothing is removed, but the reference is still cleared below.
                        if (!(parent instanceof ViewGroup)) {
                            parent = null;
                        }
                        ViewGroup group = (ViewGroup) parent;
                        if (group != null) {
                            group.removeView(rootView);
                        }
                    }
                    ad.containerView = null;

                    AdfurikunNativeAdBase base = ad.nativeAdBase;
                    if (base != null) {
                        base.remove();
                    }
                    // This drops only this object's references to the app's listeners and view
                    // holder; the base was already told to remove itself.
                    ad.loadListener = null;
                    ad.videoListener = null;
                    ad.clickListener = null;
                    ad.impressionListener = null;
                    ad.viewHolder = null;
                    ad.nativeAdBase = null;
                }
                return;
            case 0: // bring the overlay layout to front while the ad view exists
                {
                    AdfurikunNativeAd.Companion companion = AdfurikunNativeAd.Companion;
                    View view3 = ad.containerView;
                    // The overlay is raised only while the ad holds a container view and an
                    // activity is current; otherwise the task does nothing.
                    if (view3 != null) {
                        Activity activity = AdfurikunSdk.INSTANCE.getCurrentActivity$sdk_release();
                        if (activity != null) {
                            AdfurikunNativeAd.Companion._access$getOverlayLayout(AdfurikunNativeAd.Companion, activity)
                                    .bringToFront();
                        }
                    }
                }
        }
    }
}
