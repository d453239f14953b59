/* Stand-in for the Google Mobile Ads SDK's MobileAds, for building and testing only. */
package com.google.android.gms.ads;

public final class MobileAds {
    private static RequestConfiguration configuration = new RequestConfiguration.Builder().build();

    private MobileAds() { }

    public static RequestConfiguration getRequestConfiguration() { return configuration; }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        configuration = requestConfiguration;
        System.out.println("[stub] MobileAds.setRequestConfiguration " + requestConfiguration);
    }

    public static String getVersion() { return "23.6.0"; }
}
