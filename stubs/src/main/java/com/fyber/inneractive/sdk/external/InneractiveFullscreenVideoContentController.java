/* Stand-in for the Fyber Marketplace SDK's InneractiveFullscreenVideoContentController, for building and testing only. */
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController {
    VideoContentListener listener;

    public InneractiveFullscreenVideoContentController() { }

    public void setEventsListener(VideoContentListener listener) { this.listener = listener; }

    public void destroy() { listener = null; }
}
