/*
 * Runnable that reports one ad event for a worker to the SDK's API through ApiAccessUtil, with
 * type choosing the event: 0 records a finished playback, 1 an impression, and any other value a
 * click. Each call reads the worker's context, app id, network key, user ad id and custom params
 * when run executes.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class ApiRecordTask implements Runnable {
    public final int type;
    public final AdNetworkWorkerCommon worker;

    public ApiRecordTask(AdNetworkWorkerCommon worker, int type) {
        this.type = type;
        this.worker = worker;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                ApiAccessUtil.Companion.recFinished(worker.mContext, worker.mAppId, worker.getAdNetworkKey(), worker.getMUserAdId(), worker.getCustomParams());
                return;
            case 1:
                ApiAccessUtil.Companion.recImpression(worker.mContext, worker.mAppId, worker.getAdNetworkKey(), worker.getMUserAdId(), "", worker.getCustomParams());
                return;
            default:
                ApiAccessUtil.Companion.recClick(worker.mContext, worker.mAppId, worker.getAdNetworkKey(), worker.getMUserAdId(), worker.getCustomParams());
                return;
        }
    }
}
