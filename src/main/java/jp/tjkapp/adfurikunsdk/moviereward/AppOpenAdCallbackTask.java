/*
 * Runnable that forwards one app-open ad event to the worker's listener, passing the worker's ad
 * data: type 0 calls onAdClose and any other type calls onStartPlaying. The listener is fetched
 * when run executes, so if it is null at that moment the event is dropped without notice.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class AppOpenAdCallbackTask implements Runnable {
    public final int type;
    public final AppOpenAdWorker worker;

    public AppOpenAdCallbackTask(AppOpenAdWorker worker, int type) {
        this.type = type;
        this.worker = worker;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                AppOpenAdWorker.WorkerListener workerListener = worker.getWorkerListener();
                if (workerListener != null) {
                    workerListener.onAdClose(worker.getAdData());
                    return;
                }
                return;
            default:
                AppOpenAdWorker.WorkerListener workerListener2 = worker.getWorkerListener();
                if (workerListener2 != null) {
                    workerListener2.onStartPlaying(worker.getAdData());
                    return;
                }
                return;
        }
    }
}
