/* Stand-in for the AppLovin SDK's AppLovinPrivacySettings, for building and testing only. */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static Boolean userConsent;

    private AppLovinPrivacySettings() { }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        userConsent = hasUserConsent;
        System.out.println("[stub] AppLovinPrivacySettings.setHasUserConsent " + hasUserConsent);
    }
}
