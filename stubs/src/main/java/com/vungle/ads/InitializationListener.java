/* Stand-in for the Vungle SDK's InitializationListener, for building and testing only. */
package com.vungle.ads;

public interface InitializationListener {
    void onSuccess();
    void onError(VungleError error);
}
