/*
 * Drives the lifecycle of an AdfurikunRectangle. Pause and resume forward to both the rectangle
 * base and the rectangle view. Destroy destroys the view, detaches the container from its parent,
 * removes the base, and clears listener, holder and view references. Action 0 raises the
 * activity's overlay layout. The numbering differs from NativeAdLifecycleTask: here 1 is resume, 2
 * is pause and anything else destroys. Every step null-checks the ad's fields, so after a destroy
 * the other actions find nothing to act on.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

// Rectangle ad actions: 0 = bring the overlay layout to front, 1 = resume, 2 = pause, otherwise destroy.
public final class RectangleLifecycleTask implements Runnable {

    /**
     * Any value other than 0, 1 or 2 reaches the destroy branch, so an unexpected action tears the
     * ad down.
     */
    public final int action;
    public final AdfurikunRectangle rectangle;

    public RectangleLifecycleTask(AdfurikunRectangle rectangle, int action) {
        this.action = action;
        this.rectangle = rectangle;
    }

    @Override
    public final void run() {
        AdfurikunRectangle ad = rectangle;
        switch (action) {
            case 2: // pause
                {
                    AdfurikunRectangle.Companion companion = AdfurikunRectangle.Companion;
                    AdfurikunRectangleBase base = ad.rectangleBase;
                    if (base != null) {
                        base.pause();
                    }
                    AdfurikunRectangleView view = ad.rectangleView;
                    if (view != null) {
                        view.pause();
                    }
                }
                return;
            case 1: // resume
                {
                    AdfurikunRectangle.Companion companion = AdfurikunRectangle.Companion;
                    AdfurikunRectangleBase base = ad.rectangleBase;
                    if (base != null) {
                        base.resume();
                    }
                    AdfurikunRectangleView view = ad.rectangleView;
                    if (view != null) {
                        view.resume();
                    }
                }
                return;
            // Although default comes before case 0, it is taken only when no case label matches.
            default: // destroy
                {
                    AdfurikunRectangle.Companion companion = AdfurikunRectangle.Companion;
                    AdfurikunRectangleView view = ad.rectangleView;
                    if (view != null) {
                        view.destroy();
                    }
                    ad.rectangleView = null;

                    // Detaching the container from the overlay also means a later move from
                    // RectangleLayoutTask finds no tagged view there and does nothing.
                    View rootView = ad.containerView;
                    if (rootView != null) {
                        ViewParent parent = rootView.getParent();
                        ViewGroup group = null;
                        if (parent instanceof ViewGroup) {
                            group = (ViewGroup) parent;
                        }
                        if (group != null) {
                            group.removeView(rootView);
                        }
                    }
                    // With rectangleView already null, a later attach from RectangleLayoutTask
                    // returns before building a new container.
                    ad.containerView = null;

                    AdfurikunRectangleBase base = ad.rectangleBase;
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
                    ad.rectangleBase = null;
                }
                return;
            case 0: // bring the overlay layout to front while the ad view exists
                {
                    AdfurikunRectangle.Companion companion = AdfurikunRectangle.Companion;
                    View view2 = ad.containerView;
                    // The overlay is raised only while the rectangle holds a container view and an
                    // activity is current.
                    if (view2 != null) {
                        Activity activity = AdfurikunSdk.INSTANCE.getCurrentActivity$sdk_release();
                        if (activity != null) {
                            AdfurikunRectangle.Companion._access$getOverlayLayout(AdfurikunRectangle.Companion, activity)
                                    .bringToFront();
                        }
                    }
                }
        }
    }
}
