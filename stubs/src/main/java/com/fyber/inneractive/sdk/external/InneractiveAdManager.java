/* Stand-in for the Fyber Marketplace SDK's InneractiveAdManager, for building and testing only. */
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InneractiveAdManager {
    static boolean muteVideo;
    static Boolean gdprConsent;
    static boolean coppa;
    static boolean child;

    private InneractiveAdManager() { }

    /**
     * Always reports SUCCESSFULLY on the main looper and ignores the context and app id, whereas
     * the real SDK can report FAILED.
     */
    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY));
    }

    public static String getVersion() { return "8.3.0"; }

    public static void setMuteVideo(boolean mute) {
        muteVideo = mute;
        System.out.println("[stub] InneractiveAdManager.setMuteVideo " + mute);
    }

    public static void currentAudienceAppliesToCoppa() {
        coppa = true;
        System.out.println("[stub] InneractiveAdManager.currentAudienceAppliesToCoppa");
    }

    public static void currentAudienceIsAChild() {
        child = true;
        System.out.println("[stub] InneractiveAdManager.currentAudienceIsAChild");
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
        System.out.println("[stub] InneractiveAdManager.setGdprConsent " + consent);
    }

    public static void clearGdprConsentData() {
        gdprConsent = null;
        System.out.println("[stub] InneractiveAdManager.clearGdprConsentData");
    }
}
