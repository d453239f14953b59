/* Stand-in for the Five SDK's FiveAdVideoReward, for building and testing only. */
package com.five_corp.ad;

import android.content.Context;

/** A rewarded video of one slot; no load listener is registered, so a load answers nothing. */
public class FiveAdVideoReward {
    private final String slotId;

    public FiveAdVideoReward(Context context, String slotId) { this.slotId = slotId; }

    public void loadAdAsync() { }
}
