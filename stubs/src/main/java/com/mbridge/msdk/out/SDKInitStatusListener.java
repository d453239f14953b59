/* Stand-in for the Mintegral SDK's SDKInitStatusListener, for building and testing only. */
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();
    void onInitFail(String message);
}
