/* Stand-in for the InMobi SDK's InMobiSdk, for building and testing only. */
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONObject;

/**
 * init finishes asynchronously. Placement ids are numbers here, so an account id beginning with
 * "nofill" makes every load of this process fail with no fill.
 */
public final class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    public enum LogLevel { NONE, DEBUG }

    private static boolean initialized;
    private static String accountId;
    private static Boolean ageRestricted;
    private static JSONObject gdprConsent;
    private static LogLevel logLevel = LogLevel.NONE;

    private InMobiSdk() { }

    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        InMobiSdk.accountId = accountId;
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) listener.onInitializationComplete(null);
        });
    }

    public static boolean isSDKInitialized() { return initialized; }

    public static String getVersion() { return "10.7.4"; }

    public static void setIsAgeRestricted(boolean restricted) {
        ageRestricted = restricted;
        System.out.println("[stub] InMobiSdk.setIsAgeRestricted " + restricted);
    }

    public static void updateGDPRConsent(JSONObject consent) {
        gdprConsent = consent;
        System.out.println("[stub] InMobiSdk.updateGDPRConsent " + consent);
    }

    public static void setLogLevel(LogLevel level) { logLevel = level; }

    /** Not part of the SDK: lets the ads of this stand-in know whether to answer with no fill. */
    public static boolean isNoFill() { return accountId != null && accountId.startsWith("nofill"); }
}
