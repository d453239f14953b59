/* Stand-in for the InMobi SDK's SdkInitializationListener, for building and testing only. */
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
