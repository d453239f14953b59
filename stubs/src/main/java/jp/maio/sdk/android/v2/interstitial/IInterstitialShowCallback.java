/* Stand-in for the maio SDK's IInterstitialShowCallback, for building and testing only. */
package jp.maio.sdk.android.v2.interstitial;

public interface IInterstitialShowCallback {
    void opened(Interstitial ad);
    void closed(Interstitial ad);
    void clicked(Interstitial ad);
    void failed(Interstitial ad, int errorCode);
}
