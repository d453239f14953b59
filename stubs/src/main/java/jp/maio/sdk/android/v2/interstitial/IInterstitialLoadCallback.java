/* Stand-in for the maio SDK's IInterstitialLoadCallback, for building and testing only. */
package jp.maio.sdk.android.v2.interstitial;

public interface IInterstitialLoadCallback {
    void loaded(Interstitial ad);
    void failed(Interstitial ad, int errorCode);
}
