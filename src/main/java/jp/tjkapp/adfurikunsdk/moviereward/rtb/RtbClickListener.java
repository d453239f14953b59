/*
 * Handles a click on an RTB ad view, where type decides how target is read: type 0 treats it as
 * the video ad, and any other type treats it as the end card view. In both cases the URL opens in
 * an external browser only while the target still accepts clicks. The click is then reported: the
 * video path sends a CLICK_VIDEO tracking event through the shared worker, and the end card path
 * runs its click callback.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb;

import android.view.KeyEvent;
import android.view.View;

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker_Rtb;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import jp.tjkapp.adfurikunsdk.moviereward.Util;

public final class RtbClickListener implements View.OnClickListener {
    public final int type;
    public final String url;
    public final KeyEvent.Callback target;

    public RtbClickListener(KeyEvent.Callback target, String url, int type) {
        this.type = type;
        this.target = target;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                // Type 0 needs target to be the ad object, because any other class throws
                // ClassCastException here.
                AdfurikunRTBAd adfurikunRTBAd = (AdfurikunRTBAd) this.target;
                if (!adfurikunRTBAd.adClosed) {
                    Util.Companion.openExternalBrowser(this.url);
                    AdNetworkWorker_Rtb worker = AdfurikunRTBAd.adNetworkWorker;
                    if (worker != null) {
                        worker.sendTracking(RtbTrackingEventType.CLICK_VIDEO);
                        return;
                    }
                    return;
                }
                return;
            default:
                RtbEndCardView rtbEndCardView = (RtbEndCardView) this.target;
                // When isClickEnabled is false, the click is dropped and clickCallback is not
                // invoked.
                if (rtbEndCardView.isClickEnabled()) {
                    Util.Companion.openExternalBrowser(this.url);
                    Function0<Unit> clickCallback = rtbEndCardView.getClickCallback();
                    if (clickCallback != null) {
                        clickCallback.invoke();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
