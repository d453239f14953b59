/* Stand-in for the AMoAd SDK's AMoAdNativeMainVideoView, for building and testing only. */
package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** The video starts and completes once the view is attached to a window. */
public class AMoAdNativeMainVideoView extends FrameLayout {
    public interface Listener {
        void onStart(AMoAdNativeMainVideoView view);
        void onComplete(AMoAdNativeMainVideoView view);
        void onFailed(AMoAdNativeMainVideoView view);
    }

    private Listener listener;

    public AMoAdNativeMainVideoView(Context context) { super(context); }

    public void setListener(Listener listener) { this.listener = listener; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            listener.onStart(this);
            listener.onComplete(this);
        });
    }
}
