/* Stand-in for the IronSource SDK's IronSourceUtils, for building and testing only. */
package com.ironsource.mediationsdk.utils;

public final class IronSourceUtils {
    private IronSourceUtils() { }

    public static String getSDKVersion() { return "8.1.0"; }
}
