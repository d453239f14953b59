/* Stand-in for the IronSource SDK's IronSource, for building and testing only. */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Demand-only loads and shows answer through the listener set at the time of the answer. An
 * instance id beginning with "nofill" fails to load; showing an instance that is not loaded fails.
 */
public final class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, BANNER }

    private static final Set<String> readyRewarded = new HashSet<>();
    private static final Set<String> readyInterstitial = new HashSet<>();
    private static final Map<String, String> metaData = new HashMap<>();
    private static Boolean consent;
    private static ISDemandOnlyRewardedVideoListener rewardedListener;
    private static ISDemandOnlyInterstitialListener interstitialListener;

    private IronSource() { }

    /**
     * Does nothing here, so loads work without it, while the real SDK initializes the given ad
     * units for the app key.
     */
    public static void initISDemandOnly(Context context, String appKey, AD_UNIT... adUnits) { }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) { rewardedListener = listener; }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) { interstitialListener = listener; }

    /**
     * Answers without any network request, so the result depends only on the instance id, unlike
     * the real SDK.
     */
    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ISDemandOnlyRewardedVideoListener l = rewardedListener;
            if (noFill(instanceId)) {
                if (l != null) l.onRewardedVideoAdLoadFailed(instanceId, new IronSourceError(509, "No ads to show"));
                return;
            }
            readyRewarded.add(instanceId);
            if (l != null) l.onRewardedVideoAdLoadSuccess(instanceId);
        });
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ISDemandOnlyInterstitialListener l = interstitialListener;
            if (noFill(instanceId)) {
                if (l != null) l.onInterstitialAdLoadFailed(instanceId, new IronSourceError(509, "No ads to show"));
                return;
            }
            readyInterstitial.add(instanceId);
            if (l != null) l.onInterstitialAdReady(instanceId);
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) { return readyRewarded.contains(instanceId); }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) { return readyInterstitial.contains(instanceId); }

    /**
     * Runs open, reward and close at once with nothing on screen, whereas the real SDK shows a
     * full-screen video and calls back as it plays.
     */
    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        boolean ready = readyRewarded.remove(instanceId);
        new Handler(Looper.getMainLooper()).post(() -> {
            ISDemandOnlyRewardedVideoListener l = rewardedListener;
            if (l == null) return;
            if (!ready) {
                l.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
                return;
            }
            l.onRewardedVideoAdOpened(instanceId);
            l.onRewardedVideoAdRewarded(instanceId);
            l.onRewardedVideoAdClosed(instanceId);
        });
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        boolean ready = readyInterstitial.remove(instanceId);
        new Handler(Looper.getMainLooper()).post(() -> {
            ISDemandOnlyInterstitialListener l = interstitialListener;
            if (l == null) return;
            if (!ready) {
                l.onInterstitialAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
                return;
            }
            l.onInterstitialAdOpened(instanceId);
            l.onInterstitialAdClosed(instanceId);
        });
    }

    /**
     * Empty here, while the real SDK relies on these lifecycle calls.
     */
    public static void onPause(Activity activity) { }

    public static void onResume(Activity activity) { }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
        System.out.println("[stub] IronSource.setMetaData " + key + "=" + value);
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
        System.out.println("[stub] IronSource.setConsent " + consent);
    }

    private static boolean noFill(String id) { return id == null || id.startsWith("nofill"); }
}
