/* Stand-in for the Vungle SDK's VungleAds, for building and testing only. */
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class VungleAds {
    private static boolean initialized;

    private VungleAds() { }

    /**
     * Ignores the app id and always succeeds, whereas the real SDK can call onError.
     */
    public static void init(Context context, String appId, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onSuccess();
        });
    }

    public static boolean isInitialized() { return initialized; }

    public static String getSdkVersion() { return "7.4.1"; }
}
