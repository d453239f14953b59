/* Stand-in for the AppLovin SDK's AppLovinSdkSettings, for building and testing only. */
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean creativeDebuggerEnabled;
    private boolean verboseLogging;

    public boolean isCreativeDebuggerEnabled() { return creativeDebuggerEnabled; }

    public void setCreativeDebuggerEnabled(boolean enabled) { creativeDebuggerEnabled = enabled; }

    public void setVerboseLogging(boolean enabled) { verboseLogging = enabled; }
}
