/*
 * Reacts to a dialog button press, with type choosing the action: 0 reports SKIP and then destroys
 * and closes the ad, 1 resumes playback and clears the ad's blocking dialog reference, and any
 * other type stores the pressed button index into an AtomicInteger target.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicInteger;

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker_Rtb;

public final class RtbDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Object target;

    public RtbDialogClickListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
            case 0:
                AdNetworkWorker_Rtb worker = AdfurikunRTBAd.adNetworkWorker;
                if (worker != null) {
                    worker.sendTracking(RtbTrackingEventType.SKIP);
                }
                ((AdfurikunRTBAd) this.target).destroyAd();
                ((AdfurikunRTBAd) this.target).closeAd();
                return;
            case 1:
                ((AdfurikunRTBAd) this.target).resumePlayback(true);
                ((AdfurikunRTBAd) this.target).blockingDialog = null;
                return;
            default:
                ((AtomicInteger) this.target).set(which);
                return;
        }
    }
}
