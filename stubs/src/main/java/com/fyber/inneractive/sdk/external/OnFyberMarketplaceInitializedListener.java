/* Stand-in for the Fyber Marketplace SDK's OnFyberMarketplaceInitializedListener, for building and testing only. */
package com.fyber.inneractive.sdk.external;

public interface OnFyberMarketplaceInitializedListener {
    enum FyberInitStatus { SUCCESSFULLY, FAILED }

    void onFyberMarketplaceInitialized(FyberInitStatus status);
}
