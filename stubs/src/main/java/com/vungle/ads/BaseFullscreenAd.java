/* Stand-in for the Vungle SDK's BaseFullscreenAd, for building and testing only. */
package com.vungle.ads;

import android.content.Context;

/** play starts, shows, rewards (rewarded ads) and ends the ad; playing an ad that is not loaded fails. */
public abstract class BaseFullscreenAd extends BaseAd {
    BaseFullscreenAd(Context context, String placementId) { super(context, placementId); }

    public Boolean canPlayAd() { return loaded; }

    public void play() {
        boolean wasLoaded = loaded;
        loaded = false;
        handler.post(() -> {
            BaseAdListener l = getAdListener();
            if (l == null) return;
            if (!wasLoaded) {
                l.onAdFailedToPlay(this, new VungleError(210, "Ad is not playable"));
                return;
            }
            l.onAdStart(this);
            l.onAdImpression(this);
            if (this instanceof RewardedAd && l instanceof RewardedAdListener) ((RewardedAdListener) l).onAdRewarded(this);
            l.onAdEnd(this);
        });
    }
}
