/*
 * Receives the Fyber Marketplace initialization status and only writes it to the debug log;
 * neither success nor failure triggers any other action.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;

public final class FyberMarketplaceInitListener implements OnFyberMarketplaceInitializedListener {

    @Override // com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
    public final void onFyberMarketplaceInitialized(OnFyberMarketplaceInitializedListener.FyberInitStatus status) {
        LogUtil.Companion.d("adfurikun/x_BannerWorker_Fyber", "ofmis: " + status);
    }
}
