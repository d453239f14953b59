/*
 * Runnable with three actions on an AdNetworkWorker_Banner. Type 0 tells the banner's listener
 * that playback started. Type 1 adds the banner's JS tag view on top of the activity and loads its
 * HTML. Any other value removes that view. Exceptions from adding, loading or removing are caught
 * and logged with the banner's log prefix rather than thrown.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public final class AdNetworkBannerRenderTask implements Runnable {
    public final int type;
    public final AdNetworkWorker_Banner banner;

    public AdNetworkBannerRenderTask(AdNetworkWorker_Banner banner, int type) {
        this.type = type;
        this.banner = banner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (type) {
            case 0:
                {
                    // If no listener is set, the start event is dropped.
                    AdfurikunMovie.ADFListener listener = banner.mListener;
                    if (listener != null) {
                        listener.onStartPlaying(banner.getMovieData());
                    }
                    return;
                }
            case 1:
                {
                    String str = banner.mLogPrefix;
                    AdfurikunJSTagView adfurikunJSTagView = banner.mJsTagView;
                    // Without a JS tag view, nothing is logged or loaded.
                    if (adfurikunJSTagView != null) {
                        LogUtil.Companion.d("adfurikun/AdNetworkWorker_Banner", str + ": try loadRender()");
                        try {
                            // HTML loads only when addViewOnActivityTop returns true; unlike the
                            // banner and rectangle render tasks, this one has no
                            // availability-check shortcut.
                            if (banner.addViewOnActivityTop(adfurikunJSTagView)) {
                                adfurikunJSTagView.loadHTML();
                            }
                        } catch (Exception e) {
                            LogUtil.Companion.e("adfurikun/AdNetworkWorker_Banner", str + ": try loadRender() Exception", e);
                        }
                    }
                    return;
                }
            default:
                {
                    try {
                        banner.removeViewOnActivityTop();
                    } catch (Exception e2) {
                        LogUtil.Companion.e("adfurikun/AdNetworkWorker_Banner", banner.mLogPrefix + ": try loadRenderFinish() Exception", e2);
                    }
                    return;
                }
        }
    }
}
