/*
 * AppLovin click callback that casts the shared worker field according to type. Type 0 expects an
 * AdNetworkWorker_AppLovin and only logs the click. Any other type expects a
 * BannerWorker_AppLovin, logs, then forwards the click through notifyClick. A worker of the other
 * class throws ClassCastException at click time.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;

public final class AppLovinClickListener implements AppLovinAdClickListener {
    public final int type;
    public final AdNetworkWorkerCommon worker;

    public AppLovinClickListener(AdNetworkWorkerCommon worker, int type) {
        this.type = type;
        this.worker = worker;
    }

    @Override // com.applovin.sdk.AppLovinAdClickListener
    public final void adClicked(AppLovinAd appLovinAd) {
        switch (type) {
            case 0:
                LogUtil.Companion.d("adfurikun", ((AdNetworkWorker_AppLovin) worker).logPrefix() + ": clickListener.adClicked");
                return;
            default:
                BannerWorker_AppLovin bannerWorker = (BannerWorker_AppLovin) worker;
                LogUtil.Companion.d("adfurikun", bannerWorker.logPrefix() + ": clickListener.adClicked");
                bannerWorker.notifyClick();
                return;
        }
    }
}
