/*
 * Runnable for a RectangleWorker_Banner's JS tag view: type 0 removes the view from the top of the
 * activity, and any other value shows the view and loads its HTML. Exceptions from either step are
 * caught and logged with the banner's log prefix, so neither step can throw out of run.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class RectangleBannerRenderTask implements Runnable {
    public final int type;
    public final RectangleWorker_Banner banner;

    public RectangleBannerRenderTask(RectangleWorker_Banner banner, int type) {
        this.type = type;
        this.banner = banner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                {
                    try {
                        banner.removeViewOnActivityTop();
                    } catch (Exception e) {
                        LogUtil.Companion.e("adfurikun/RectangleWorker_Banner",
                                banner.mLogPrefix + ": try loadRenderFinish() Exception", e);
                    }
                    return;
                }
            default:
                {
                    String str = banner.mLogPrefix;
                    AdfurikunJSTagView adfurikunJSTagView = banner.mJsTagView;
                    // A null JS tag view ends the task without logging or loading.
                    if (adfurikunJSTagView != null) {
                        LogUtil.Companion.d("adfurikun/RectangleWorker_Banner", str + ": try loadRender()");
                        try {
                            // When isAvailabilityCheck() is true, the add is skipped by
                            // short-circuiting and the HTML still loads; otherwise loading waits
                            // on addViewOnActivityTop returning true.
                            if (adfurikunJSTagView.isAvailabilityCheck() || banner.addViewOnActivityTop(adfurikunJSTagView)) {
                                adfurikunJSTagView.loadHTML();
                            }
                        } catch (Exception e) {
                            LogUtil.Companion.e("adfurikun/RectangleWorker_Banner", str + ": try loadRender() Exception", e);
                        }
                    }
                    return;
                }
        }
    }
}
