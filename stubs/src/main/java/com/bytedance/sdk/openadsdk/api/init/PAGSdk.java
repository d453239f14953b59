/* Stand-in for the Pangle SDK's PAGSdk, for building and testing only. */
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class PAGSdk {
    public interface PAGInitCallback {
        void success();
        void fail(int code, String message);
    }

    private PAGSdk() { }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::success);
    }

    public static String getSDKVersion() { return "6.4.0.6"; }
}
