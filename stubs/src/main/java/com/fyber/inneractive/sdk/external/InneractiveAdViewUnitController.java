/* Stand-in for the Fyber Marketplace SDK's InneractiveAdViewUnitController, for building and testing only. */
package com.fyber.inneractive.sdk.external;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/** bindView puts the banner's view into the given group; its impression comes once it is attached to a window, a tap is a click. */
public class InneractiveAdViewUnitController implements InneractiveUnitController {
    InneractiveAdSpot spot;
    private InneractiveAdViewEventsListener eventsListener;

    public InneractiveAdViewUnitController() { }

    public void setEventsListener(InneractiveAdViewEventsListener listener) { this.eventsListener = listener; }

    public void bindView(ViewGroup group) {
        if (group == null) return;
        View ad = new View(group.getContext());
        ad.setBackgroundColor(Color.LTGRAY);
        ad.setOnClickListener(v -> { if (eventsListener != null) eventsListener.onAdClicked(spot); });
        ad.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { if (eventsListener != null) eventsListener.onAdImpression(spot); }
            @Override public void onViewDetachedFromWindow(View v) { }
        });
        group.removeAllViews();
        group.addView(ad, new ViewGroup.LayoutParams(-1, -1));
    }
}
