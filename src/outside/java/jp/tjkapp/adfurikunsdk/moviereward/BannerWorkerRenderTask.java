/*
 * Runnable for a BannerWorker_Banner's JS tag view: type 0 removes the view from the top of the
 * activity, and any other value shows the view and loads its HTML. Exceptions from either step are
 * caught and logged with the banner's log prefix.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class BannerWorkerRenderTask implements Runnable {
    public final int type;
    public final BannerWorker_Banner banner;

    public BannerWorkerRenderTask(BannerWorker_Banner banner, int type) {
        this.type = type;
        this.banner = banner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                try {
                    banner.removeViewOnActivityTop();
                    return;
                } catch (Exception e) {
                    LogUtil.Companion.e("adfurikun/BannerWorker_Banner", banner.mLogPrefix + ": try loadRenderFinish() Exception", e);
                    return;
                }
            default:
                String str = banner.mLogPrefix;
                AdfurikunJSTagView adfurikunJSTagView = banner.mJsTagView;
                // Without a JS tag view, nothing is logged or loaded.
                if (adfurikunJSTagView != null) {
                    LogUtil.Companion.d("adfurikun/BannerWorker_Banner", str + ": try loadRender()");
                    try {
                        // When isAvailabilityCheck() is true, short-circuiting skips
                        // addViewOnActivityTop and the HTML loads without the view being added;
                        // otherwise the HTML loads only if the add returns true.
                        if (adfurikunJSTagView.isAvailabilityCheck() || banner.addViewOnActivityTop(adfurikunJSTagView)) {
                            adfurikunJSTagView.loadHTML();
                            return;
                        }
                        return;
                    } catch (Exception e2) {
                        LogUtil.Companion.e("adfurikun/BannerWorker_Banner", str + ": try loadRender() Exception", e2);
                        return;
                    }
                }
                return;
        }
    }
}
