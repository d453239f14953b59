/* Stand-in for the Fyber Marketplace SDK's InneractiveFullscreenUnitController, for building and testing only. */
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

/**
 * show plays the spot's ad: impression, video completion, reward, then dismissal. Showing a spot
 * that is not ready enters the error state and reports a player error.
 */
public class InneractiveFullscreenUnitController implements InneractiveUnitController {
    InneractiveAdSpot spot;
    private InneractiveFullscreenVideoContentController content;
    private InneractiveFullscreenAdEventsListener eventsListener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public InneractiveFullscreenUnitController() { }

    public void addContentController(InneractiveFullscreenVideoContentController controller) { this.content = controller; }

    public InneractiveFullscreenAdEventsListener getEventsListener() { return eventsListener; }

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) { this.eventsListener = listener; }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) { this.rewardedListener = listener; }

    public void show(Activity activity) {
        InneractiveAdSpot s = spot;
        if (s == null) return;
        boolean ready = s.ready;
        s.ready = false;
        s.handler.post(() -> {
            VideoContentListener video = content == null ? null : content.listener;
            if (!ready) {
                if (eventsListener != null) eventsListener.onAdEnteredErrorState(s, new AdDisplayError("ad is not ready"));
                if (video != null) video.onPlayerError();
                return;
            }
            if (eventsListener != null) eventsListener.onAdImpression(s);
            if (video != null) video.onCompleted();
            if (rewardedListener != null) rewardedListener.onAdRewarded(s);
            if (eventsListener != null) eventsListener.onAdDismissed(s);
        });
    }
}
