/* Stand-in for the Vungle SDK's VunglePrivacySettings, for building and testing only. */
package com.vungle.ads;

public final class VunglePrivacySettings {
    private static Boolean coppa;
    private static Boolean gdpr;
    private static String gdprMessageVersion;

    private VunglePrivacySettings() { }

    /**
     * Only stores and prints the flag, while the real SDK acts on it.
     */
    public static void setCOPPAStatus(boolean isUserCoppa) {
        coppa = isUserCoppa;
        System.out.println("[stub] VunglePrivacySettings.setCOPPAStatus " + isUserCoppa);
    }

    public static void setGDPRStatus(boolean optIn, String messageVersion) {
        gdpr = optIn;
        gdprMessageVersion = messageVersion;
        System.out.println("[stub] VunglePrivacySettings.setGDPRStatus " + optIn + " " + messageVersion);
    }
}
