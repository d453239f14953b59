/*
 * Runnable that, for mode 0, starts loading on a LightAdWorker_FiveCustom, and for any other mode
 * clears the worker's loading flag and then finishes loading.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class FiveCustomLoadRunnable implements Runnable {
    public final int mode;
    public final LightAdWorker_FiveCustom worker;
    public FiveCustomLoadRunnable(LightAdWorker_FiveCustom worker, int mode) {
        this.mode = mode;
        this.worker = worker;
    }
    @Override
    public void run() {
        switch (mode) {
            case 0: {
                LightAdWorker_FiveCustom.startLoading(worker);
            } break;
            default: {
                // Clearing the flag first means finishLoading already sees the worker as not
                // loading.
                worker.setMIsLoading(false);
                worker.finishLoading();
            } break;
        }
    }
}
