/* Stand-in for the Fyber Marketplace SDK's VideoContentListener, for building and testing only. */
package com.fyber.inneractive.sdk.external;

public interface VideoContentListener {
    void onProgress(int totalDurationInMsec, int positionInMsec);
    void onCompleted();
    void onPlayerError();
}
