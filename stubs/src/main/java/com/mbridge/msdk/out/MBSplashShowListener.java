/* Stand-in for the Mintegral SDK's MBSplashShowListener, for building and testing only. */
package com.mbridge.msdk.out;

public interface MBSplashShowListener {
    void onShowSuccessed(MBridgeIds ids);
    void onShowFailed(MBridgeIds ids, String message);
    void onDismiss(MBridgeIds ids, int type);
}
