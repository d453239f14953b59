/* Stand-in for the AppLovin SDK's AppLovinSdk, for building and testing only. */
package com.applovin.sdk;

public class AppLovinSdk {
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    public AppLovinSdkSettings getSettings() { return settings; }
}
