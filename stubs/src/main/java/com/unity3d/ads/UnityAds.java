/* Stand-in for the Unity Ads SDK's UnityAds, for building and testing only. */
package com.unity3d.ads;

public final class UnityAds {
    private static boolean debugMode;

    private UnityAds() { }

    public static void setDebugMode(boolean debugMode) { UnityAds.debugMode = debugMode; }

    // Loads the placement's ad; no listener is registered, so nothing answers.
    public static void load(String placementId) { }
}
