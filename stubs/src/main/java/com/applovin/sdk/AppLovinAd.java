/* Stand-in for the AppLovin SDK's AppLovinAd, for building and testing only. */
package com.applovin.sdk;

public interface AppLovinAd { }
