/*
 * Runnable that performs one lifecycle step on an AdfurikunLightAdBase, chosen by mode: 0 resumes
 * its worker, 1 forces a GetInfo update, 2 tears the base down, and any other value pauses the
 * worker. Teardown first cancels pending handler work, then clears the layout, the worker and the
 * GetInfo, and leaves each of those references null.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Handler;
import android.view.ViewGroup;

public final class LightAdBaseTask implements Runnable {
    public final int mode;
    public final AdfurikunLightAdBase base;
    public LightAdBaseTask(AdfurikunLightAdBase base, int mode) {
        this.mode = mode;
        this.base = base;
    }
    @Override
    public void run() {
        switch (mode) {
            case 0: {
                AdfurikunLightAdBase.Companion companion = AdfurikunLightAdBase.Companion;
                LightAdWorker iWorker = base.lightAdWorker;
                if (iWorker != null) {
                    iWorker.resume();
                }
            } break;
            case 1: {
                AdfurikunLightAdBase.Companion companion = AdfurikunLightAdBase.Companion;
                GetInfo getInfo = base.getInfo;
                if (getInfo != null) {
                    getInfo.forceUpdate();
                }
            } break;
            case 2: {
                AdfurikunLightAdBase.Companion companion = AdfurikunLightAdBase.Companion;
                // The pending handler task is removed before the handler reference is dropped, so
                // a queued run of it does not fire after teardown.
                LightAdBaseTask currentTask = base.handlerTask;
                if (currentTask != null) {
                    Handler handler = base.handler;
                    if (handler != null) {
                        handler.removeCallbacks(currentTask);
                    }
                }
                base.handlerTask = null;
                base.handler = null;
                base.state = -1;
                ViewGroup frameLayout = base.adLayout;
                if (frameLayout != null) {
                    // Child views are removed before the layout reference is cleared, which
                    // detaches the ad views from their container.
                    frameLayout.removeAllViews();
                }
                base.adLayout = null;
                LightAdWorker iWorker = base.lightAdWorker;
                if (iWorker != null) {
                    // Each object is destroyed before its field is nulled; running teardown again
                    // is harmless because the null checks skip fields that are already cleared.
                    iWorker.destroy();
                }
                base.lightAdWorker = null;
                GetInfo getInfo = base.getInfo;
                if (getInfo != null) {
                    getInfo.destroy();
                }
                base.getInfo = null;
            } break;
            default: {
                AdfurikunLightAdBase.Companion companion = AdfurikunLightAdBase.Companion;
                LightAdWorker iWorker = base.lightAdWorker;
                if (iWorker != null) {
                    iWorker.pause();
                }
            } break;
        }
    }
}
