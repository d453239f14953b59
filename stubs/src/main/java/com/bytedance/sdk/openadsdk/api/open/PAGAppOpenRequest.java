/* Stand-in for the Pangle SDK's PAGAppOpenRequest, for building and testing only. */
package com.bytedance.sdk.openadsdk.api.open;

public class PAGAppOpenRequest {
    private int timeout;

    public PAGAppOpenRequest() { }

    public void setTimeout(int timeout) { this.timeout = timeout; }
}
