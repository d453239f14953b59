/* Stand-in for the AMoAd SDK's AMoAdInterstitialVideo, for building and testing only. */
package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;

/** One shared instance per sid and tag. A sid beginning with "nofill" loads with AdResult.Empty. */
public final class AMoAdInterstitialVideo {
    public interface Listener {
        void onLoad(AMoAdInterstitialVideo video, AdResult result);
        void onStart(AMoAdInterstitialVideo video);
        void onComplete(AMoAdInterstitialVideo video);
        void onShown(AMoAdInterstitialVideo video);
        void onFailed(AMoAdInterstitialVideo video);
        void onDismissed(AMoAdInterstitialVideo video);
        void onClick(AMoAdInterstitialVideo video);
    }

    private static final Map<String, AMoAdInterstitialVideo> INSTANCES = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String sid;
    private Listener listener;
    private boolean loaded;
    private Runnable showing;

    private AMoAdInterstitialVideo(String sid) { this.sid = sid; }

    public static synchronized AMoAdInterstitialVideo sharedInstance(Context context, String sid, String tag) {
        return INSTANCES.computeIfAbsent(sid + "/" + tag, k -> new AMoAdInterstitialVideo(sid));
    }

    public void setCancellable(boolean cancellable) { }

    public void setListener(Listener listener) { this.listener = listener; }

    public boolean isLoaded() { return loaded; }

    public void load(Context context) {
        handler.post(() -> {
            loaded = sid == null || !sid.startsWith("nofill");
            if (listener != null) listener.onLoad(this, loaded ? AdResult.Success : AdResult.Empty);
        });
    }

    /**
     * Here show plays nothing: onShown, onStart, onComplete and onDismissed all come in one
     * main-thread post, whereas the AMoAd SDK shows a full-screen video and reports its end and
     * dismissal as they happen.
     */
    public void show(Context context) {
        if (!loaded) {
            handler.post(() -> { if (listener != null) listener.onFailed(this); });
            return;
        }
        loaded = false;
        showing = () -> {
            showing = null;
            if (listener == null) return;
            listener.onShown(this);
            listener.onStart(this);
            listener.onComplete(this);
            listener.onDismissed(this);
        };
        handler.post(showing);
    }

    /** Closes an ad that is being shown; does nothing otherwise. */
    public void dismiss(Context context) {
        if (showing == null) return;
        handler.removeCallbacks(showing);
        showing = null;
        if (listener != null) listener.onDismissed(this);
    }
}
