/* Stand-in for the Pangle SDK's PAGAppOpenAdInteractionCallback, for building and testing only. */
package com.bytedance.sdk.openadsdk.api.open;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public abstract class PAGAppOpenAdInteractionCallback {
    public void onAdShowed() { }
    public void onAdShowFailed(PAGErrorModel error) { }
    public void onAdClicked() { }
    public void onAdDismissed() { }
}
