/*
 * Runnable that places or sizes a native ad's views inside the overlay layout of the current
 * activity, chosen by mode. Mode 0 moves an ad that is already placed by setting its left and top
 * margins, mode 1 resizes the view holder, ad view and player view, and any other mode builds or
 * updates the ad view and adds it to the overlay if it is not there yet. The two int fields act as
 * left and top margins in mode 0 and the default mode, and as width and height in mode 1. Each
 * branch catches and ignores exceptions, so a failure ends that branch silently.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public final class NativeAdLayoutTask implements Runnable {
    public final int mode;
    public final AdfurikunNativeAd nativeAd;
    /**
     * Left margin, or width in mode 1.
     */
    public final int firstDimension;
    /**
     * Top margin, or height in mode 1.
     */
    public final int secondDimension;
    public NativeAdLayoutTask(AdfurikunNativeAd nativeAd, int marginLeft, int marginTop, int mode) {
        this.mode = mode;
        this.nativeAd = nativeAd;
        this.firstDimension = marginLeft;
        this.secondDimension = marginTop;
    }
    @SuppressWarnings("ConstantConditions")
    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                AdfurikunNativeAd.Companion companion = AdfurikunNativeAd.Companion;
                Activity mainActivity = AdfurikunSdk.INSTANCE.getCurrentActivity$sdk_release();
                // The modes that use the overlay stop here when there is no current activity.
                if (mainActivity == null) {
                    return;
                }
                try {
                    View rootView = AdfurikunNativeAd.Companion._access$getOverlayLayout(AdfurikunNativeAd.Companion, mainActivity);
                    String platformType = AdfurikunSdk.getPlatformType$sdk_release();
                    // On the one platform type checked, the overlay is raised above its sibling
                    // views before the ad is looked up.
                    if ("unity".equals(platformType)) {
                        rootView.bringToFront();
                    }
                    // The ad is found by its view tag, so if it has not been added yet the margins
                    // are not applied; a layout params type other than RelativeLayout throws at
                    // the cast, and the catch swallows it.
                    FrameLayout adView = (FrameLayout) rootView.findViewWithTag(nativeAd.getViewTag());
                    if (adView != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)adView.getLayoutParams();
                        layoutParams.leftMargin = firstDimension;
                        layoutParams.topMargin = secondDimension;
                        adView.setLayoutParams(layoutParams);
                    }
                } catch (Exception e){
                    // do nothing
                }
            } break;
            case 1: {
                AdfurikunNativeAd.Companion companion = AdfurikunNativeAd.Companion;
                try {
                    // Mode 1 needs no activity; the stored size is updated first, so a later run
                    // of the default mode copies it into fresh layout params.
                    AdfurikunViewHolder adfurikunViewHolder = nativeAd.viewHolder;
                    if (adfurikunViewHolder != null) {
                        adfurikunViewHolder.setWidth(firstDimension);
                        adfurikunViewHolder.setHeight(secondDimension);
                    }
                    View adView = nativeAd.adView;
                    if (adView != null) {
                        ViewGroup.LayoutParams params = adView.getLayoutParams();
                        RelativeLayout.LayoutParams layoutParams = null;
                        // Only RelativeLayout params are resized; with any other type the ad view
                        // keeps its size, but the player view is still resized.
                        if (params instanceof RelativeLayout.LayoutParams) {
                            layoutParams = (RelativeLayout.LayoutParams) params;
                        }
                        if (layoutParams != null) {
                            layoutParams.width = firstDimension;
                            layoutParams.height = secondDimension;
                            adView.setLayoutParams(layoutParams);
                        }
                    }
                    AdfurikunNativeAdPlayerView playerView = nativeAd.playerView;
                    if (playerView != null) {
                        playerView.changeAdSize(firstDimension, secondDimension);
                    }
                } catch (Exception e) {
                    // do nothing
                }
            } break;
            default: {
                AdfurikunNativeAd.Companion companion = AdfurikunNativeAd.Companion;
                Activity mainActivity = AdfurikunSdk.INSTANCE.getCurrentActivity$sdk_release();
                if (mainActivity == null) {
                    return;
                }
                try {
                    RelativeLayout.LayoutParams layoutParams;
                    View playerView = nativeAd.playerView;
                    // This whole branch depends on the player view; without one it does nothing.
                    if (playerView != null) {
                        // Fresh params start as wrap content and take the margins; the view
                        // holder's size replaces wrap content when a holder exists.
                        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.leftMargin = firstDimension;
                        layoutParams.topMargin = secondDimension;

                        AdfurikunViewHolder adfurikunViewHolder = nativeAd.viewHolder;
                        if (adfurikunViewHolder != null) {
                            layoutParams.width = adfurikunViewHolder.getWidth();
                            layoutParams.height = adfurikunViewHolder.getHeight();
                        }
                        View adView = nativeAd.adView;
                        Object taskObject = null;
                        // An existing ad view just receives the new params, and no wrapper is
                        // created.
                        if (adView != null) {
                            adView.setLayoutParams(layoutParams);
                            taskObject = o5.j_2.a;
                        }
                        if (taskObject == null) {
                            // A FrameLayout wrapper is made only when the player view has no
                            // parent, because a view can have only one parent; the wrapper carries
                            // the ad's tag so later lookups by tag find it.
                            if (playerView.getParent() == null) {
                                FrameLayout view = new FrameLayout(mainActivity);
                                view.addView(playerView);
                                view.setTag(nativeAd.getViewTag());
                                view.setLayoutParams(layoutParams);
                                nativeAd.adView = view;
                            }
                        }
                        RelativeLayout rootView = AdfurikunNativeAd.Companion._access$getOverlayLayout(AdfurikunNativeAd.Companion, mainActivity);

                        String platformType = AdfurikunSdk.getPlatformType$sdk_release();
                        if ("unity".equals(platformType)) {
                            rootView.bringToFront();
                        }
                        // The ad view is added only when no view with this tag is in the overlay
                        // yet and the view has no parent, so repeated runs do not add it twice.
                        View tmpView = rootView.findViewWithTag(nativeAd.getViewTag());
                        if (tmpView == null) {
                            if (nativeAd.adView != null) {
                                View adView2 = nativeAd.adView;
                                if (adView2 != null && adView2.getParent() == null) {
                                    rootView.addView(nativeAd.adView);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
            } break;
        }
    }
}
