/* Stand-in for the AppLovin SDK's AppLovinAdClickListener, for building and testing only. */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
