/*
 * Runs one of two banner view steps for a NativeAdWorker_Banner: action 0 removes the banner view
 * from the activity top, and any other value loads the worker's JS tag view. Both steps log and
 * swallow exceptions, so a failure ends the task without reaching the caller.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

// Removes the banner view from the activity top, or loads the JS tag view into it.
public final class BannerRenderTask implements Runnable {

    public final int action; // 0 = removeViewOnActivityTop(); else load the JS tag view
    public final NativeAdWorker_Banner banner;

    public BannerRenderTask(NativeAdWorker_Banner banner, int action) {
        this.action = action;
        this.banner = banner;
    }

    @Override
    public final void run() {
        NativeAdWorker_Banner worker = banner;
        if (action == 0) {
            try {
                worker.removeViewOnActivityTop();
            } catch (Exception e) {
                LogUtil.Companion.e(
                        "adfurikun/NativeAdWorker_Banner",
                        worker.logPrefix + ": try loadRenderFinish() Exception",
                        e);
            }
            return;
        }

        String logPrefix = worker.logPrefix;
        AdfurikunJSTagView jsTagView = worker.jsTagView;
        // With no JS tag view the task does nothing at all, not even the log line.
        if (jsTagView != null) {
            LogUtil.Companion.d("adfurikun/NativeAdWorker_Banner", logPrefix + ": try loadRender()");
            try {
                // Short-circuit order matters: when the availability check passes,
                // addViewOnActivityTop is never called; otherwise HTML loads only if attaching the
                // view succeeded.
                if (jsTagView.isAvailabilityCheck() || worker.addViewOnActivityTop(jsTagView)) {
                    jsTagView.loadHTML();
                }
            } catch (Exception e) {
                LogUtil.Companion.e("adfurikun/NativeAdWorker_Banner", logPrefix + ": try loadRender() Exception", e);
            }
        }
    }
}
