/*
 * Changes the rectangle ad's layout inside the activity's overlay RelativeLayout. Action 0 resizes
 * to x by y, action 1 attaches the ad with left and top margins x and y, and any other value moves
 * the existing container to x and y. Attach wraps the rectangle view in a FrameLayout tagged with
 * the rectangle's view tag when no container exists yet. Both attach and move find the container
 * in the overlay by that tag, so a move has nothing to act on until an attach has added it. All
 * three paths swallow exceptions, and attach and move stop when there is no current activity.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import common.AdNetworkConstants;

// Resizes, attaches or moves the rectangle ad view in the activity overlay layout.
public final class RectangleLayoutTask implements Runnable {

    public final int action;
    public final AdfurikunRectangle rectangle;
    public final int x;
    public final int y;

    /**
     * x and y mean width and height for action 0, and left and top margins for the other actions.
     */
    public RectangleLayoutTask(AdfurikunRectangle rectangle, int x, int y, int action) {
        this.action = action;
        this.rectangle = rectangle;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        AdfurikunRectangle parent = rectangle;
        int sx = x;
        int sy = y;
        switch (action) {
            case 0: { // resize to sx x sy
                AdfurikunRectangle.Companion companion = AdfurikunRectangle.Companion;
                try {
                    AdfurikunViewHolder viewHolder = parent.viewHolder;
                    if (viewHolder != null) {
                        viewHolder.setWidth(sx);
                        viewHolder.setHeight(sy);
                    }
                    View view = parent.containerView;
                    // Only RelativeLayout params are updated; a container whose params are of
                    // another kind keeps its size, while the holder and the rectangle view still
                    // get the new size.
                    Object obj = view != null ? (ViewGroup.LayoutParams) view.getLayoutParams() : null;
                    RelativeLayout.LayoutParams layoutParams2 = null;
                    if (obj instanceof RelativeLayout.LayoutParams) {
                        layoutParams2 = (RelativeLayout.LayoutParams) obj;
                    }
                    if (layoutParams2 != null) {
                        layoutParams2.width = sx;
                        layoutParams2.height = sy;
                        view.setLayoutParams(layoutParams2);
                    }
                    AdfurikunRectangleView rectangleView = parent.rectangleView;
                    if (rectangleView != null) {
                        rectangleView.changeAdSize(sx, sy);
                    }
                } catch (Exception e) {
                    // ignored
                }
                return;
            }
            case 1: { // attach to the overlay layout at (sx, sy)
                AdfurikunRectangle.Companion companion2 = AdfurikunRectangle.Companion;
                Activity activity = AdfurikunSdk.INSTANCE.getCurrentActivity$sdk_release();
                if (activity == null) {
                    return;
                }
                try {
                    AdfurikunRectangleView rectangleView2 = parent.rectangleView;
                    if (rectangleView2 == null) {
                        return;
                    }
                    // -2 is WRAP_CONTENT, and it is replaced by the holder's size when a holder
                    // exists. Example: attaching at (20, 40) with a 300 by 250 holder gives a 300
                    // by 250 box with a left margin of 20 and a top margin of 40.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
                    params.leftMargin = sx;
                    params.topMargin = sy;
                    AdfurikunViewHolder viewHolder2 = parent.viewHolder;
                    if (viewHolder2 != null) {
                        params.width = viewHolder2.getWidth();
                        params.height = viewHolder2.getHeight();
                    }
                    View view2 = parent.containerView;
                    // noop becomes non-null only when a container view already exists and has just
                    // received the new params; in that case no new frame is built.
                    Object noop = null;
                    if (view2 != null) {
                        view2.setLayoutParams(params);
                        noop = AdNetworkConstants.INSTANCE;
                    }
                    // wrap the view in a new container only when none exists yet
                    if (noop == null && rectangleView2.getParent() == null) {
                        FrameLayout frame = new FrameLayout(activity);
                        frame.addView(rectangleView2);
                        frame.setTag(parent.getViewTag());
                        frame.setLayoutParams(params);
                        parent.containerView = frame;
                    }
                    RelativeLayout overlayLayout = AdfurikunRectangle.Companion._access$getOverlayLayout(
                            AdfurikunRectangle.Companion, activity);
                    // On the unity platform the overlay is raised before the container is added.
                    if ("unity".equals(AdfurikunSdk.getPlatformType$sdk_release())) {
                        overlayLayout.bringToFront();
                    }
                    // The tag lookup keeps the same container from being added twice, and the
                    // parent check keeps a container that sits in another layout out of the
                    // overlay.
                    if (overlayLayout.findViewWithTag(parent.getViewTag()) == null) {
                        View view3 = parent.containerView;
                        if (view3 != null && view3.getParent() == null) {
                            overlayLayout.addView(parent.containerView);
                        }
                    }
                } catch (Exception e2) {
                }
                return;
            }
            default: { // move to (sx, sy)
                AdfurikunRectangle.Companion companion3 = AdfurikunRectangle.Companion;
                Activity activity2 = AdfurikunSdk.INSTANCE.getCurrentActivity$sdk_release();
                if (activity2 == null) {
                    return;
                }
                try {
                    RelativeLayout overlayLayout2 = AdfurikunRectangle.Companion._access$getOverlayLayout(
                            AdfurikunRectangle.Companion, activity2);
                    if ("unity".equals(AdfurikunSdk.getPlatformType$sdk_release())) {
                        overlayLayout2.bringToFront();
                    }
                    View view4 = overlayLayout2.findViewWithTag(parent.getViewTag());
                    // Only a FrameLayout found by the view tag is moved; if no view is found, or
                    // the match is of another type, the layout is left unchanged.
                    FrameLayout frameLayout = view4 instanceof FrameLayout ? (FrameLayout) view4 : null;
                    if (frameLayout != null) {
                        ViewGroup.LayoutParams params2 = frameLayout.getLayoutParams();
                        // If these params are not RelativeLayout params, the ClassCastException is
                        // swallowed by the catch below and the position stays as it was.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) params2;
                        lp.leftMargin = sx;
                        lp.topMargin = sy;
                        // Only the margins change; width and height keep the values set by an
                        // earlier attach or resize.
                        frameLayout.setLayoutParams(lp);
                    }
                } catch (Exception e3) {
                    // ignored
                }
            }
        }
    }
}
