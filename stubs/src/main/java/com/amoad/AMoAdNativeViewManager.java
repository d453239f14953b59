/* Stand-in for the AMoAd SDK's AMoAdNativeViewManager, for building and testing only. */
package com.amoad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * renderAd fills the template view with the sid's ad and answers through the listener; a sid
 * beginning with "nofill" answers Result.Empty. updateAd renders again unless a render is pending.
 */
public final class AMoAdNativeViewManager {
    private static AMoAdNativeViewManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View template;
    private AMoAdNativeListener listener;
    private boolean pending;

    private AMoAdNativeViewManager() { }

    public static synchronized AMoAdNativeViewManager getInstance(Context context) {
        if (instance == null) instance = new AMoAdNativeViewManager();
        return instance;
    }

    public void prepareAd(String sid, boolean iconImage, boolean mainImage) {
        System.out.println("[stub] AMoAdNativeViewManager.prepareAd " + sid);
    }

    /** The last two parameters are not used by this stand-in. */
    public void renderAd(String sid, String tag, View templateView, AMoAdNativeFailureListener failureListener,
                         AMoAdNativeListener listener, Object unused1, Object unused2) {
        this.template = templateView;
        this.listener = listener;
        deliver(sid, tag);
    }

    public void updateAd(String sid, String tag) {
        if (!pending && template != null) deliver(sid, tag);
    }

    private void deliver(String sid, String tag) {
        pending = true;
        View view = template;
        AMoAdNativeListener l = listener;
        handler.post(() -> {
            pending = false;
            if (l == null) return;
            boolean fill = sid != null && !sid.startsWith("nofill");
            AMoAdNativeListener.Result result = fill ? AMoAdNativeListener.Result.Success : AMoAdNativeListener.Result.Empty;
            l.onReceived(sid, tag, view, result);
            if (!fill) return;
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 0) {
                View content = new View(view.getContext());
                content.setBackgroundColor(Color.DKGRAY);
                content.setOnClickListener(v -> l.onClicked(sid, tag, view));
                ((ViewGroup) view).addView(content, new ViewGroup.LayoutParams(-1, -1));
            }
            l.onIconReceived(sid, tag, view, result);
            l.onImageReceived(sid, tag, view, result);
        });
    }
}
